/*
 * Static helpers used across the app's screens: text checks and digit normalization, number and
 * coordinate formatting, lazily cached Farsi typefaces applied over whole view trees, bitmap
 * cropping and encoding, device and version details, and gzip and MD5 helpers. The typeface
 * getters share private static caches that are filled on the first call and reused after that.
 * applyFont picks one of those getters by FontType, and applyFontToGroup and setHintColors walk a
 * view tree through applyToViews with a ViewVisitor. isWithinWindow reads the mutable static
 * dayOffset and minuteOffset, so changing them affects every later check. setScaledImage chains
 * cropToCircle and dpToPx.
 */
package com.renravo.Tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renravo.MainActivity;
import com.renravo.R;
import com.renravo.account.UserProfile;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.NumberedCode;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {

	//server address
    public static String serverAddress = "192.168.1.3:86";

	//offset from now: the window starts dayOffset days from now and ends minuteOffset minutes from now
	public static int dayOffset = -30;
	public static int minuteOffset = -10;

	public static String prefsName = "Renravo_Prefs";

	public static String sessionExpiredMessage = "لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید";

	/**
	 * In applyFont each constant maps to exactly one cached typeface; FarsiFontRenraVo maps to the
	 * IRANSans asset.
	 */
	public enum FontType { FarsiFontBHoma, FarsiFontTraffic, FarsiFontRenraVo, FarsiFontTitr, FarsiFontBNazanin, FarsiFontBMitra, FarsiFontBMitraB }

	/**
	 * Typeface caches stay null until their getter first runs; after that the same instance is
	 * returned and later AssetManager arguments are ignored.
	 */
	private static Typeface bHomaTypeface = null;
	private static Typeface trafficTypeface = null;
	private static Typeface iranSansTypeface = null;
	private static Typeface titrTypeface = null;
	private static Typeface nazaninTypeface = null;
	private static Typeface mitraTypeface = null;
	private static Typeface mitraBoldTypeface = null;

	//debug mode is always off
	public static boolean isDebugMode() {
		return false;
	}


	//return true if the string contains only digits (0-9)
	public static boolean isNumeric(String s) {
        // matches() must cover the whole string, and "*" allows zero digits, so "" returns true
        // while "12a" and Persian digits return false unless passed through normalizeDigits first.
        return s.matches("[0-9]*");
	}


	//email validator
	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}


	//format number: thousand separator every 3 digits
	public static String formatNumber(int num) {
		// The US locale fixes the separator to a comma whatever the device locale is, so 1234567
		// becomes "1,234,567".
		NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
		return numberFormat.format(num);
	}


	//scroll up to top of the scrollable view
	public static void scrollToTop(final ScrollView scrollView) {
		// All four posts run the same scroll on the UI thread at 20, 50, 100 and 300 ms, so a
		// later post re-applies it if the view moved after an earlier one ran; the target y is the
		// view's own top within its parent.
		scrollView.postDelayed(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, scrollView.getTop());
			}
		}, 20L);
		scrollView.postDelayed(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, scrollView.getTop());
			}
		}, 50L);
		scrollView.postDelayed(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, scrollView.getTop());
			}
		}, 100L);
		scrollView.postDelayed(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, scrollView.getTop());
			}
		}, 300L);
	}


	//encode a string to Url format
	public static String urlEncode(String value) {
		try {
			// Spaces become "+"; if the encoding were rejected, the unencoded input is returned as
			// it was.
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return value;
	}

	//get farsi typeface for App
	public static Typeface getBHomaTypeface(AssetManager assetManager) {
		if (bHomaTypeface == null)
			bHomaTypeface = Typeface.createFromAsset(assetManager, "fonts/BHoma.ttf");

		return bHomaTypeface;
	}

	//get farsi typeface for App
	public static Typeface getTrafficTypeface(AssetManager assetManager) {
		if (trafficTypeface == null)
			trafficTypeface = Typeface.createFromAsset(assetManager, "fonts/B Traffic Bold_0.ttf");

		return trafficTypeface;
	}

	//get farsi typeface for App
	public static Typeface getIranSansTypeface(AssetManager assetManager) {
        if (iranSansTypeface == null)
			iranSansTypeface = Typeface.createFromAsset(assetManager, "fonts/IRANSansMobile_Light-4.1.ttf");

		return iranSansTypeface;
	}

	//get farsi typeface for App
	public static Typeface getTitrTypeface(AssetManager assetManager) {
		if (titrTypeface == null)
			titrTypeface = Typeface.createFromAsset(assetManager, "fonts/titr.ttf");

		return titrTypeface;
	}

	//get farsi typeface for App
	public static Typeface getNazaninTypeface(AssetManager assetManager) {
		if (nazaninTypeface == null)
			nazaninTypeface = Typeface.createFromAsset(assetManager, "fonts/BNazanin.ttf");

		return nazaninTypeface;
	}

	//get farsi typeface for App
	public static Typeface getMitraTypeface(AssetManager assetManager) {
		if (mitraTypeface == null)
			mitraTypeface = Typeface.createFromAsset(assetManager, "fonts/BMITRA_0.TTF");

		return mitraTypeface;
	}

	//get farsi typeface for App
	public static Typeface getMitraBoldTypeface(AssetManager assetManager) {
		if (mitraBoldTypeface == null)
			mitraBoldTypeface = Typeface.createFromAsset(assetManager, "fonts/BMITRABD_0.TTF");

		return mitraBoldTypeface;
	}


	//set rating images
    public static void setRatingImages(ImageView rate1, ImageView rate2, ImageView rate3, ImageView rate4, byte rating, int emptyStarImageId) {
        // Only blanks stars and never sets filled ones, so views above the threshold keep whatever
        // image they had. Example: rating 3 blanks rate4 and rate3 and leaves rate2 and rate1;
        // rating 1 blanks all four; rating 5 or more changes nothing.
        if (rating < 5)
            rate4.setImageResource(emptyStarImageId);
        if (rating < 4)
            rate3.setImageResource(emptyStarImageId);
        if (rating < 3)
            rate2.setImageResource(emptyStarImageId);
        if (rating < 2)
            rate1.setImageResource(emptyStarImageId);
    }


	public static NumberedCode getAppVersion(Context context) {
		// These defaults are what the caller gets when the package lookup fails.
		int versionCode = -1;
		String versionName = "";

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return new NumberedCode(versionCode, versionName);
	}

	public static boolean isBeforeToday(Calendar calendar) {
		// True only when strictly earlier than the calendar DateUtils.DateConverter.getCalendar(0)
		// returns.
		return calendar.before(DateUtils.DateConverter.getCalendar(0));
	}


	public static boolean isBetween(Calendar start, Calendar end, Calendar target) {
		// Both ends are inclusive: a target equal to start or to end counts as inside.
		return !target.before(start) && !target.after(end);
	}

	//true if the date lies between (now + dayOffset days) and (now + minuteOffset minutes)
	public static boolean isWithinWindow(Calendar dateTime) {
		// With the defaults, start is 30 days before the reference time and stop is 10 minutes
		// before it, so a time 1 day ago is inside and one 5 minutes ago is outside.
		Calendar start = DateUtils.DateConverter.getCalendar(0);
		start.add(Calendar.DAY_OF_MONTH, dayOffset);
		Calendar stop = DateUtils.DateConverter.getCalendar(0);
		stop.add(Calendar.MINUTE, minuteOffset);

        return isBetween(start, stop, dateTime);
    }

    /**
     * Each line gets a "\n" appended, including the last, so a non-empty file always yields text
     * ending in a newline; on an IOException the text read so far is returned, which is empty for
     * a missing file.
     */
    public static String readFile(String pathname)  {
        StringBuilder str = new StringBuilder();
        try {
            File file = new File(pathname);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;

            while ((line = reader.readLine()) != null) {
                str.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str.toString();
    }

    public static void setStatusText(TextView txtStatus, boolean isRegistered, boolean isConfirmed) {
        // Confirmed wins over registered, so a confirmed entry shows the confirmed text even when
        // isRegistered is false.
        if (isConfirmed) {
            txtStatus.setText("تائید شده");
            txtStatus.setTextColor(txtStatus.getResources().getColor(R.color.default_color));
        } else if (isRegistered) {
            txtStatus.setText("ثبت شده. منتظر تائید باشید...");
            txtStatus.setTextColor(txtStatus.getResources().getColor(R.color.semi_blue));
        } else {
            txtStatus.setText("هم اکنون اقدام کنید");
            txtStatus.setTextColor(txtStatus.getResources().getColor(R.color.red));
        }
    }

	//format lat,lng string
	public static String formatLatLng(LatLng location) {
		// The "en" locale forces a '.' decimal point and Latin digits; each value keeps six
		// decimals, so 35.7 prints as "35.700000".
		Locale usLocale = new Locale("en");
		return String.format(usLocale, "%.6f", location.latitude) + "," +
				String.format(usLocale, "%.6f", location.longitude);
	}

	//return the stored index and advance it cyclically (0, 1, 2)
	public static int rotateIndex(Context context) {
		// Cycles through 0, 1, 2: an empty store returns 0 and saves 1, and a stored 2 returns 2
		// and saves 0. The type argument is the string "int".
		int startIndex = PreferenceHelper.readInt(context, PreferenceHelper.PreferenceKeys.nextNotificationIdKey, 0);
		int nextIndex = (startIndex < 2) ? startIndex + 1 : 0;
		PreferenceHelper.writeValue(context, PreferenceHelper.PreferenceKeys.nextNotificationIdKey, nextIndex, int.class.toString());
		return startIndex;
	}

	//build invite message text
	public static String buildInviteMessage(UserProfile profile) {
        String message = "سلام\n";

        message += "با این لینک در اپلیکیشن باهمسفر ثبت\u200c نام کن و رایگان از اون استفاده کن. باهمسفر سعی داره صندلی های خالی اتومبیل ها در خیابونها و جاده ها رو پر کنه و اتومبیل های تک سرنشین رو کمتر کنه.\n\n";
        message += "کسب درآمد برای راننده ها\n";
        message += "هزینه سفر کمتر برای مسافران\n";
        message += "\nhttp://www.rideshare-app.example\n";

        // Without a profile the message ends after the link and has no referral code.
        if (profile != null) {
			message += "\nدر زمان ثبت نام از کد معرف 8 حرفی زیر استفاده کن\n";
			message += profile.introducingCode;
		}

		return message;
	}

	//apply font to a TextView
	public static void applyFont(TextView view, AssetManager assetManager, FontType fontType) {
 		// A null view or asset manager makes this a no-op.
 		if (view == null || assetManager == null)
 			return;

		Typeface typeface = null;

		switch (fontType) {
            case FarsiFontBHoma:
                typeface = getBHomaTypeface(assetManager);
                break;
            case FarsiFontRenraVo:
                typeface = getIranSansTypeface(assetManager);
                break;
            case FarsiFontTraffic:
                typeface = getTrafficTypeface(assetManager);
				break;
            case FarsiFontTitr:
                typeface = getTitrTypeface(assetManager);
				break;
			case FarsiFontBNazanin:
				typeface = getNazaninTypeface(assetManager);
				break;
			case FarsiFontBMitra:
				typeface = getMitraTypeface(assetManager);
				break;
			case FarsiFontBMitraB:
				typeface = getMitraBoldTypeface(assetManager);
				break;
		}

		// The typeface is applied only when a case matched.
		if (typeface != null)
			view.setTypeface(typeface);

	}

	//check if the string has quotes (' or ")
	public static boolean hasQuotes(String s) {
		// Only single and double quotes are checked; hasSpecialChars below also covers both.
		return s.indexOf('\'') > -1 || s.indexOf('"') > -1;
	}


    public static boolean hasSpecialChars(String s) {
        // Plain character search with no regex: any one listed character anywhere in the string
        // makes the result true.
        return s.indexOf('?') > -1 ||
                s.indexOf('/') > -1 ||
                s.indexOf('\\') > -1 ||
                s.indexOf('#') > -1 ||
                s.indexOf('*') > -1 ||
                s.indexOf('&') > -1 ||
                s.indexOf('^') > -1 ||
                s.indexOf('~') > -1 ||
                s.indexOf('\'') > -1 ||
                s.indexOf('"') > -1 ||
                s.indexOf('[') > -1 ||
                s.indexOf(']') > -1 ||
                s.indexOf('}') > -1 ||
                s.indexOf('{') > -1 ||
                s.indexOf(',') > -1 ||
                s.indexOf('!') > -1 ||
                s.indexOf('$') > -1 ||
                s.indexOf('<') > -1;
    }

	//convert Persian digits to Latin digits and Arabic yeh to Persian yeh
	public static String normalizeDigits(String s) {
		// Only the Extended Arabic-Indic digits U+06F0 to U+06F9 are replaced; the Arabic-Indic
		// range U+0660 to U+0669 is left as it is.
		s = s.replace("\u06f0", "0");
		s = s.replace("\u06f1", "1");
		s = s.replace("\u06f2", "2");
		s = s.replace("\u06f3", "3");
		s = s.replace("\u06f4", "4");
		s = s.replace("\u06f5", "5");
		s = s.replace("\u06f6", "6");
		s = s.replace("\u06f7", "7");
		s = s.replace("\u06f8", "8");
		s = s.replace("\u06f9", "9");

		s = s.replace("\u064a", "\u06cc");

		return s;
	}


	// This method converts dp unit to equivalent pixels, depending on device density.
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 25 dp at
		// density 1.5 gives 37.5 + 0.5, which becomes 38.
		return (int) (dp * density + 0.5f);
	}


	public static boolean saveImageToFile(ImageView imageMap, String filePath) {
		// The cast requires the view's drawable to be a BitmapDrawable; PNG is lossless, so the
		// quality value has no effect here.
		Bitmap bitmap = ((BitmapDrawable) imageMap.getDrawable()).getBitmap();

		boolean result = true;
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Failure to open or write the file yields false.
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}


	public static String encodeBitmapBase64(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();

		// Base64.DEFAULT inserts line breaks into the encoded text.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}


	public static void setScaledImage(Context context, Bitmap bitmap, ImageView imageView, int maxHeight) {
		// A null bitmap means the image already shown in the view is cropped again.
		if (bitmap == null) {	//crop circle current image
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		}

        bitmap = cropToCircle(bitmap);

		int height, width;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Height is capped at maxHeight and width scaled in proportion; since cropToCircle returns
		// a square, width equals height. A 400 px crop with maxHeight 120 gives 120 by 120, which
		// dpToPx then treats as dp values.
		height = (bitmapHeight < maxHeight) ? bitmapHeight : maxHeight;
		width = (bitmapWidth * height) / bitmapHeight;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(context, width), dpToPx(context, height));
		imageView.setLayoutParams(layoutParams);
		imageView.setImageBitmap(bitmap);
	}


    public static String zeroPad(int num, int digits) {
        return zeroPad(String.valueOf(num), digits);
	}


	public static String zeroPad(String str, int digits) {
		String result = "";
		// Pads to the requested length only; zeroPad(7, 3) gives "007", and a string already that
		// long or longer is returned unchanged.
		for (int i = str.length(); i < digits; i++)
			result += "0";

		return result + str;
	}

	public static String getPhoneNumber(Context context) {
		String phoneNumber = null;

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception thrown here, such as a missing permission, leaves the result null.
			phoneNumber = telephonyManager.getLine1Number();
		} catch (Exception ignored) { }

		return phoneNumber;
	}


	public static String getDeviceInfo(Context context) {
		// Parts are joined by "__": OS info, device model and, only when a context is given, the
		// device id.
		String deviceInfo = getOsInfo() + "__" + getDeviceModel();

		if (context != null)
			deviceInfo += "__" + getDeviceId(context);

		return deviceInfo;
	}

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String result = "";
        // Returns an empty string when there is no telephony service or the call throws.
        if (telephonyManager != null)
            try {
                result = telephonyManager.getDeviceId();
            } catch (Exception ignored) {
            }

			return result;
	}

    public static String getOsInfo() {
        // Joins the SDK level, release name and incremental build with "_" after an "Android"
        // prefix.
        return "Android_" + Build.VERSION.SDK_INT + "_" + Build.VERSION.RELEASE + "_" + Build.VERSION.INCREMENTAL;
    }

	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model already begins with it; the comparison
		// is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes; the rest of the string is kept as it was.
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 

	public static void applyToViews(View view, Context context, ViewVisitor visitor) {
		// The visitor runs on the given view first, then on its children in index order, depth
		// first; recursion applies it to a child group itself, so every view in the subtree is
		// visited exactly once.
		visitor.apply(context, view);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);

				//check if child is ViewGroup, we call recursively, else we apply the visitor to it
				if (child instanceof ViewGroup) {
					applyToViews(child, context, visitor);
				} else
					visitor.apply(context, child);
			}
		}
	}

	public static View getRootView(View view) {
		View checkingView = view;

		while (true) {
			// Climbs while the parent is a ViewGroup and returns the first view whose parent is
			// not one, such as a window's top view or a detached view.
			if (checkingView.getParent() instanceof ViewGroup) {
				checkingView = (ViewGroup) checkingView.getParent();
			} else
				return checkingView;
		}
	}

	//return true if the view is a TextView but not a Button
	private static boolean isPlainTextView(View view) {
		// Button extends TextView, so it is excluded explicitly; EditText also extends TextView
		// and is included.
		return view instanceof TextView && !(view instanceof Button);
	}

	//paint hint of all EditText and TextView with this color
	public static void setHintColors(View view, final Activity activity) {
		// Uses the activity as the context and paints every matching hint with one fixed light
		// color.
		applyToViews(view, activity, new ViewVisitor() {
			@Override
			public void apply(Context context, View view) {
				if (isPlainTextView(view))
					((TextView) view).setHintTextColor(Color.parseColor("#e0e0e0"));
			}
		});
	}


	public static void applyDefaultFont(ViewGroup view, Context context) {
		applyFontToGroup(view, context, AppUtils.FontType.FarsiFontRenraVo);
	}


	//apply font to all views of the container view
	public static void applyFontToGroup(ViewGroup viewGroup, Context context, final FontType fontType) {
		applyToViews(viewGroup, context, new ViewVisitor() {
			@Override
			public void apply(Context context, View view) {
				if (isPlainTextView(view)) {
					TextView textView = (TextView) view;
					Object tag = textView.getTag();
					// A view tagged "Titr" gets the Titr font and keeps its text size; every other
					// text view gets the requested font and a fixed size of 25 sp.
					if (tag != null && tag.equals("Titr"))
						AppUtils.applyFont(textView, context.getAssets(), FontType.FarsiFontTitr);
					else {
						AppUtils.applyFont(textView, context.getAssets(), fontType);
						textView.setTextSize(25.0F);
					}
				}
			}
		});
	}


	//compress a string and return compressed string as byte array
	public static byte[] gzipCompress(String data) throws IOException {
		// The length is only a starting capacity; bytes come from the platform default charset.
		// Closing the gzip stream writes the trailer, so reading the buffer before close would
		// give incomplete output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream( data.length() );
		GZIPOutputStream gzos = new GZIPOutputStream( baos );
		gzos.write( data.getBytes() );
		gzos.close();
		baos.close();

		byte[] output = new byte[baos.toByteArray().length];
		// Returns a fresh array with the full compressed content.
		System.arraycopy(baos.toByteArray(), 0, output, 0, baos.toByteArray().length);
		return output;
	}

	//decompress a byte array and return decompressed string
	public static String gzipDecompress(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream (data, 0, data.length);
		// Reads in 32-byte chunks until end of stream; the result is decoded with the default
		// charset, matching gzipCompress.
		GZIPInputStream gzis = new GZIPInputStream (bais, 32);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();

		int c;
		byte[] buf = new byte[32];
		while ((c = gzis.read (buf)) != -1)
			bytes.write (buf, 0, c);

		gzis.close();
		bais.close();

		return bytes.toString();
	}


	//show an error dialog; scroll to top when it is confirmed
	public static void showErrorDialog(Context context, String error, final ScrollView scrollView) {
		// A null context shows nothing. The dialog cannot be cancelled, so only the button closes
		// it and then scrolls the given view, if any, to the top.
		if (context != null)
			//show the error
			new AlertDialogEx.AlertDialogBuilder(context).setTitle("خطا").setMessage(error).setCancelable(false).setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener() {
				@Override
				public void onClick(AlertDialogEx alertDialogEx, int which) {
					if (scrollView != null)
						scrollToTop(scrollView);
				}
			}).create().show();
	}


	public static long currentTimeSeconds() {
		// Integer division drops the milliseconds, so 1999 ms becomes 1 s.
		return System.currentTimeMillis() / 1000L;
	}


	public static void toggleKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggling shows the keyboard when it is hidden and hides it when it is shown.
		imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}


	//hide soft keyboard
	public static void hideKeyboard(Context context, Object sender) {
		if (sender == null)
			return;

		View view;

		// Finds the focused view: dialogs and activities report their own focus, a fragment uses
		// MainActivity.instance's focus, and any other sender is cast to a View. Nothing happens
		// when no view has focus.
		if (sender instanceof android.app.Dialog) {
			view = ((android.app.Dialog) sender).getCurrentFocus();
		} else if (sender instanceof Activity) {
			view = ((Activity) sender).getCurrentFocus();
		} else if (sender instanceof Fragment) {
            view = MainActivity.instance.getCurrentFocus();
		} else
			view = (View) sender;

		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

    //crop image to round shape
    public static Bitmap cropToCircle(Bitmap bmp) {
        Bitmap roundBitmap = null;

        if (bmp != null) {
            // The shorter side sets the diameter and the source is the centered square. Example:
            // 300 by 200 gives diameter 200 and source (50, 0, 250, 200). With an odd diameter,
            // halving truncates, so the source is one pixel smaller and is scaled up to the
            // destination. Null input returns null.
            int diameter = Math.min(bmp.getWidth(), bmp.getHeight());
            roundBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(roundBitmap);

            Path path = new Path();
            path.addCircle(((float) diameter - 1) / 2,
                    ((float) diameter - 1) / 2,
                    ((float) diameter / 2),
                    Path.Direction.CCW);

            c.clipPath(path);
            Rect source = new Rect(bmp.getWidth() / 2 - diameter / 2, bmp.getHeight() / 2 - diameter / 2, bmp.getWidth() / 2 + diameter / 2, bmp.getHeight() / 2 + diameter / 2);
            Rect dest = new Rect(0, 0, diameter, diameter);
            c.drawBitmap(bmp, source, dest, null);
        }

        return roundBitmap;
    }


    public static String getLogFilePath() {
        // Builds the path at the root of external storage.
        return Environment.getExternalStorageDirectory() + "/renravo_logfile.txt";
    }


	public static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// Bytes come from the default charset; padding each byte to two hex digits gives a
			// 32-character result. An empty string is returned if MD5 is unavailable.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}

			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}


	//return true if the app is running on a tablet device
    public static boolean isTablet(Context context) {
		// Either the large or the extra-large screen size bucket counts as a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}


	//convert a bitmap to JPEG bytes
	public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

		return stream.toByteArray();
	}


	//generic interface for visiting View objects in view tree
	public interface ViewVisitor {
		/**
		 * Called once for each view that applyToViews reaches, with the context that was passed
		 * in.
		 */
		void apply(Context context, View view);
	}

}

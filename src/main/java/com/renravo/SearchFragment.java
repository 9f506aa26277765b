/*
 * Runs a trip search screen. A collapsible form takes origin and destination cities plus one
 * departure date or a date range, and the results list pages in further results as the user
 * scrolls. requestSearch sends a SOAP call on a background task and unpacks the encoded reply into
 * a TripList. It hands that list to handleSearchResult through a SearchCallback, which either
 * replaces the list (page 1) or appends to it (later pages). Form values, the range toggle and the
 * last page-1 reply are kept in shared preferences and restored when the view is created. A static
 * instance lets the handler patch trip flags from incoming events.
 */
package com.renravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BaseFragment;
import com.renravo.Tools.AnimationUtils2;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.Tools.PreferenceHelper;
import com.renravo.adapter.TripsRecyclerAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.EndlessScrollListener;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.soap.ActionTask;
import com.renravo.soap.SoapClient;
import com.renravo.solardatepicker.SolarDatePicker;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;

public class SearchFragment extends BaseFragment {

    /**
     * Holds the accumulated results, including any loading placeholder with id -1 at the end. It
     * stays null until a page-1 search succeeds, and each later page is appended to it.
     */
    TripList tripList = null;

    View rootView;
    Context context;

    EndlessScrollListener scrollListener;

    Menu menu;
    Button searchButton;
    AutoCompleteTextView fromCityInput;
    AutoCompleteTextView toCityInput;
    SolarDatePicker departureDatePicker;
    SolarDatePicker departureDatePicker2;
    ImageView rangeDateButton;
    LinearLayout rangeDateLayout;
    TextView fromDateLabel;

    LinearLayout searchBoxLayout;
    /**
     * True while the search box is collapsed; collapseSearchBox sets it and expandSearchBox clears it.
     */
    boolean searchBoxHidden = false;
    /**
     * Index into tripList.trips used by onActivityResult; -1 means no trip is selected.
     */
    public int selectedPosition = -1;

    //Triggers search using form contents when set to true
    boolean useFormSearch = false;
    private TripsRecyclerAdapter resultAdapter;

    /**
     * Serves as the count sent to the server and as the threshold for a full page; a reply with
     * fewer trips marks the end of the results.
     */
    private static int pageSize = 30;
    /**
     * Set when a reply held fewer than pageSize trips, which stops onLoadMore from requesting
     * further pages.
     */
    private boolean noMoreResults = false;
    SwipeRefreshLayout swipeRefresh;

    RecyclerView resultsList;

    /**
     * Points to the live fragment so the handler and callbacks can reach its list; onDestroy
     * clears it, after which the handler ignores messages.
     */
    public static SearchFragment instance;

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        setHasOptionsMenu(true);

        instance = this;
        context = activity;

        searchBoxLayout = (LinearLayout) rootView.findViewById(R.id.layoutSearchBox);

        resultsList = (RecyclerView) rootView.findViewById(R.id.lstResults);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        //region Find Controls
        searchButton = (Button) rootView.findViewById(R.id.btnSearch);
        fromCityInput = (AutoCompleteTextView) rootView.findViewById(R.id.txtSearchFromCity);
        toCityInput = (AutoCompleteTextView) rootView.findViewById(R.id.txtSearchToCity);
        departureDatePicker = (SolarDatePicker) rootView.findViewById(R.id.btnDepartureDate);
        departureDatePicker2 = (SolarDatePicker) rootView.findViewById(R.id.btnDepartureDate2);
        rangeDateButton = (ImageView) rootView.findViewById(R.id.btnRangeDate);
        rangeDateLayout = (LinearLayout) rootView.findViewById(R.id.layDepartureDate2);
        fromDateLabel = (TextView) rootView.findViewById(R.id.lblFromDate);
        //endregion

        //Set autocomplete src for city inputs
        ArrayAdapter<String> citiesAdapter = MainActivity.createItemsAdapter(activity);
        fromCityInput.setAdapter(citiesAdapter);
        toCityInput.setAdapter(citiesAdapter);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clears the pull indicator at once and reloads page 1 silently; the swipe
                        // spinner is not kept up during the request.
                        swipeRefresh.setRefreshing(false);
                        loadResults(true, 1);
                    }
                }
        );

        //region Set Scroll Listener
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Replaces the manager set earlier, because the endless listener must observe the same
        // manager instance that the list uses.
        resultsList.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // A last item with id -1 is the loading placeholder, so this guard stops a second
                // page request while one is still pending.
                if (!noMoreResults && (instance.tripList
                        .trips.get(instance.tripList.trips.size() - 1).id != -1)) {

                    // The placeholder row is appended here; handleSearchResult removes it when the
                    // next page arrives.
                    instance.tripList.trips.add(new TripInfo(-1));
                    resultsList.getAdapter().notifyItemInserted(instance.tripList.trips.size() - 1);

                    // Derives the next page from the loaded count. For example, 30 items gives (31
                    // / 30) + 1 = 2, and 60 items gives 61 / 30 + 1 = 3.
                    int requestedPageNumber = (totalItemsCount + 1) / pageSize + 1;

                    loadResults(false, requestedPageNumber);
                }
            }
        };
        resultsList.addOnScrollListener(scrollListener);
        //endregion

        //Restore last search settings
        SharedPreferences settings = activity.getSharedPreferences(AppUtils.prefsName, 0);

        fromCityInput.setText(settings.getString("txtSearchFromCity", ""));
        toCityInput.setText(settings.getString("txtSearchToCity", ""));

        // Each date defaults to the offset-1 date in stored format when nothing has been saved
        // yet.
        departureDatePicker.trySetSolarDate(
                settings.getString("btnDepartureDate", DateUtils.toStoredDate(DateUtils.DateConverter.dateFromOffset(1))));
        departureDatePicker2.trySetSolarDate(
                settings.getString("btnDepartureDate2", DateUtils.toStoredDate(DateUtils.DateConverter.dateFromOffset(1))));

        updateRangeDateVisibility();

        AppUtils.setHintColors(AppUtils.getRootView(fromCityInput), instance.activity);

        // Runs alongside the endless listener added with addOnScrollListener. A downward scroll of
        // more than 10 pixels collapses the form, and collapseSearchBox animates only on the first
        // such event.
        resultsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 10)
                    collapseSearchBox();
            }
        });

        resultsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        //region Search button click
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches loadResults to the form branch for this and all later loads.
                useFormSearch = true;

                loadResults(true, 1);
            }
        });
        //endregion

        //region Date range show/hide click
        rangeDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences settings = activity.getSharedPreferences(AppUtils.prefsName, 0);

                SharedPreferences.Editor editor = settings.edit();

                //If date range is hidden
                if (settings.getString("ShowRangeDate", "0").equals("0")) {
                    editor.putString("ShowRangeDate", "1");
                } else {
                    editor.putString("ShowRangeDate", "0");
                }

                editor.commit();

                updateRangeDateVisibility();
            }
        });
        //endregion

        boolean shouldLoadData = true;

        long timeStamp = PreferenceHelper.readLong(activity,
                PreferenceHelper.PreferenceKeys.lastTripSearchResultDateKey, 0L);

        // Only a reply saved less than 600 seconds ago is reused. Showing it through
        // handleSearchResult saves it again with a new timestamp.
        if (AppUtils.currentTimeSeconds() - timeStamp < 60 * 10) {

            String serverResult = PreferenceHelper.readString(activity,
                    PreferenceHelper.PreferenceKeys.lastTripSearchResultKey, "");

            handleSearchResult(TripList.fromJson(serverResult),
                    serverResult, 1, null);
            shouldLoadData = false;
        }

        // A request always follows. shouldLoadData only becomes the silent argument, so the load
        // is silent only when no cached result was shown. With useFormSearch still false here,
        // this is the blank-query search.
        loadResults(shouldLoadData, 1);
        return rootView;
    }

    /**
     * Opens the trip with request code 0; onActivityResult handles that code when the activity
     * returns.
     */
    public void showTripInfo(TripInfo trip) {
        Intent intent = new Intent(this.activity, TripInfoActivity.class);
        Bundle args = new Bundle();

        args.putString("caller", instance.getClass().getSimpleName());
        args.putParcelable("trip", trip);
        args.putInt("taskType", TripInfoActivity.TripViewMode.SHOW.ordinal());

        intent.putExtras(args);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drives the range UI only from the stored flag, not from the current view state. The label
     * becomes INVISIBLE so it keeps its space, while the second date picker is removed with GONE.
     */
    protected void updateRangeDateVisibility() {
        SharedPreferences settings = activity.getSharedPreferences(AppUtils.prefsName, 0);

        if (settings.getString("ShowRangeDate", "0").equals("0")) {
            fromDateLabel.setVisibility(View.INVISIBLE);
            rangeDateLayout.setVisibility(View.GONE);

            rangeDateButton.setImageResource(R.drawable.collapse_right);
        } else {
            fromDateLabel.setVisibility(View.VISIBLE);
            rangeDateLayout.setVisibility(View.VISIBLE);

            rangeDateButton.setImageResource(R.drawable.collapse_down);
        }
    }

    /**
     * Receives either a parsed list with its JSON text, or null with an error message, together
     * with the page number it was requested for.
     */
    public interface SearchCallback {
        public void onResult(TripList list, String jsonString, int pageNumber, String errorMessage);
    }

    /**
     * The cities are taken in the order toCity then fromCity, so callers must pass them in that
     * order. silent only decides whether a start callback is passed to ActionTask.
     */
    private void requestSearch(final String toCity, final String fromCity, final Calendar fromCal,
                               final Calendar toCal, final int count, boolean silent, final int pageNumber,
                               final SearchCallback callback) {

        ActionTask.StartCallback wait = null;

        if (!silent)
            wait = new ActionTask.StartCallback() {
                @Override
                public void onStart(ActionTask task) {

                }
            };

        ActionTask.start(context, new ActionTask.TaskAction() {
            @Override
            public ActionTask.Result run() {
                Thread.currentThread().setName("RequestSearchSoapTask");

                ActionTask.Result result;

                // Without connectivity, an error result is returned without contacting the server.
                if (!NetworkUtils.isConnected(MainActivity.instance))
                    return new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");

                String lowDate = "";
                if (fromCal != null)
                    lowDate = DateUtils.DateConverter.formatCalendar(fromCal);

                String highDate = "";
                if (toCal != null)
                    highDate = DateUtils.DateConverter.formatCalendar(toCal);

                org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("SearchTripsEx");

                // The logged-in flag is sent to the server and also decides whether a "$" reply
                // triggers the sync-and-retry step below.
                boolean profileExists = ProfileFragment.currentUser != null;

                SoapClient.addParameter(request, "loggedIn", profileExists, boolean.class);
                SoapClient.addParameter(request, "fromCity", AppUtils.urlEncode(fromCity), String.class);
                SoapClient.addParameter(request, "toCity", AppUtils.urlEncode(toCity), String.class);
                SoapClient.addParameter(request, "date", lowDate, String.class);
                SoapClient.addParameter(request, "date2", highDate, String.class);
                SoapClient.addParameter(request, "count", count, Integer.class);
                SoapClient.addParameter(request, "pageNumber", pageNumber, Integer.class);

                result = new ActionTask.Result(SoapClient.invoke(request));

                //If user is logged in and the result starts with "$", run the check and retry once
                if (profileExists && result != null && result.data != null &&
                        result.data.toString().startsWith("$")) {

                    // If the sync check succeeds, the same request is sent again exactly once. If
                    // it fails, the reply is replaced by the session-expired message.
                    if (MainActivity.runSyncCheck(false)) {

                        result = new ActionTask.Result(SoapClient.invoke(request));

                    } else {

                        result = new ActionTask.Result(AppUtils.sessionExpiredMessage);
                    }
                }

                return result;
            }
        }, new ActionTask.SuccessCallback() {
            @Override
            public void onSuccess(ActionTask.Result result) {

                // A missing payload or one starting with "#" is treated as an error; the callback
                // gets a null list and the result's message.
                if (result.data == null || result.data.toString().startsWith("#")) {
                    if (callback != null)
                        callback.onResult(null, null, pageNumber, result.message);
                    return;
                }

                //Skip the 10-character prefix, decode, restore the middle byte, then unpack
                String encodedResult = result.data.toString().substring(10);

                byte[] decodedBytes = android.util.Base64.decode(encodedResult, android.util.Base64.DEFAULT);

                try {

                    // Adding 0xff modulo 0x100 lowers the byte by one with wraparound. A byte of 5
                    // becomes (5 + 255) % 256 = 4, and 0 becomes 255. This must happen before the
                    // gzip step, which reads the bytes as they are after this change.
                    decodedBytes[decodedBytes.length / 2] = (byte)((decodedBytes[decodedBytes.length / 2] + 0xff) % 0x100);

                    String decompressed = AppUtils.gzipDecompress(decodedBytes);

                    String decodedValue = URLDecoder.decode(decompressed);

                    // The URL-decoded JSON string is kept and passed along with the list, so
                    // page-1 handling can cache the exact text.
                    TripList deserializedResult = TripList.fromJson(decodedValue);

                    if (callback != null)
                        callback.onResult(deserializedResult, decodedValue, pageNumber, null);

                } catch (IOException e) {
                    // Only a decompression IOException is reported as a failure through the
                    // callback.
                    if (callback != null)
                        callback.onResult(null, null, pageNumber, result.message);
                }
            }
        }, null, wait, null, "SearchTripsEx");
    }

    /**
     * Merges one reply into the screen. Page 1 replaces the list and binds a new adapter. Later
     * pages swap the trailing placeholder for the new trips and send fine-grained change
     * notifications.
     */
    private void handleSearchResult(TripList tripList, String serverResult, int requestedPageNumber,
                                    String message) {
        // Returns early when the fragment has no activity.
        if (activity == null)
            return;

        boolean sizeCheck = tripList != null && (tripList.trips.size() >= pageSize);

        // A full page means more may follow, so the endless listener's counters are reset for the
        // next page.
        if (sizeCheck) {
            noMoreResults = false;
            scrollListener.reset();
        } else
            noMoreResults = true;

        if (requestedPageNumber > 1) {
            // Records the index of the placeholder before it is removed, because the first new
            // trip will take that same position.
            int itemPosition = this.tripList.trips.size() - 1;

            if (this.tripList.trips.get(this.tripList.trips.size() - 1).id == -1)
                this.tripList.trips.remove(this.tripList.trips.size() - 1);

            if (tripList != null && tripList.trips != null) {
                for (TripInfo ti : tripList.trips) {
                    this.tripList.trips.add(ti);
                }
            }

            // The server-side total count is summed across pages and is kept separate from the
            // list size.
            if (tripList != null)
                this.tripList.count += tripList.count;

            // Suppose 30 trips plus a placeholder (31 rows) and 30 new trips arrive. Row 30
            // changes and 29 rows are inserted from 31. A single trip only changes row 30, and an
            // empty reply removes row 30.
            if (tripList != null && tripList.trips != null && tripList.trips.size() != 0) {
                //Notify paging adapter that more data is available to be displayed
                if (tripList.trips.size() == 1) {
                    resultsList.getAdapter().notifyItemChanged(itemPosition);
                } else {
                    resultsList.getAdapter().notifyItemChanged(itemPosition);
                    resultsList.getAdapter().notifyItemRangeInserted(itemPosition + 1, tripList.trips.size() - 1);
                }
            } else
                resultsList.getAdapter().notifyItemRemoved(itemPosition);

        } else {
            // A failed or empty first page shows a dialog with the given message, or a default
            // no-results text when none is given.
            if (tripList == null) {
                AlertDialogEx.AlertDialogBuilder dialog = new AlertDialogEx.AlertDialogBuilder(
                        instance.activity)
                        .setTitle("")
                        .setMessage(message == null ? "هیچ نتیجه ای یافت نشد" : message)
                        .setCancelable(false)
                        .setPositiveButton("تائید", null);

                dialog.create().show();
            } else {
                //Save last successful result to preferences for later use
                PreferenceHelper.writeValue(instance.activity, PreferenceHelper.PreferenceKeys.lastTripSearchResultKey,
                        serverResult, String.class.getSimpleName());
                PreferenceHelper.writeValue(instance.activity, PreferenceHelper.PreferenceKeys.lastTripSearchResultDateKey,
                        AppUtils.currentTimeSeconds(), long.class.getSimpleName());

                this.tripList = tripList;

                updateStatistics(tripList.trips.size(), tripList.count);

                // A new adapter is built over tripList.trips, so later page appends to that list
                // appear through the notify calls.
                bindResultAdapter();

                collapseSearchBox();

                AppUtils.hideKeyboard(this.activity, this.activity);
            }
        }
    }

    /**
     * Without useFormSearch, it searches with empty cities and no dates. With it, it validates and
     * reads the form, clears the list for page 1, starts the request and saves the form. The
     * request runs asynchronously, so the settings are saved before any reply arrives.
     */
    protected void loadResults(boolean silent, final int requestedPageNumber) {
        if (!useFormSearch) {

            requestSearch("", "", null, null, pageSize,
                    silent, requestedPageNumber, new SearchCallback() {
                        @Override
                        public void onResult(TripList list, String serverResult,
                                             int requestedPageNumber, String message) {
                            handleSearchResult(list, serverResult, requestedPageNumber, message);
                        }
                    });

        } else {
            // Cities are trimmed and digit-normalized for the query.
            String fromCity = AppUtils.normalizeDigits(fromCityInput.getText().toString().trim());
            String toCity = AppUtils.normalizeDigits(toCityInput.getText().toString().trim());

            String fromDate = departureDatePicker.getSelectedDateSolar();
            String toDate = departureDatePicker2.getSelectedDateSolar();

            // The pickers' solar dates are converted to the stored format before they are parsed
            // into Calendars.
            fromDate = DateUtils.toStoredDate(fromDate);
            toDate = DateUtils.toStoredDate(toDate);

            Calendar lowDate = DateUtils.DateConverter.parseCalendar(fromDate);
            Calendar highDate = DateUtils.DateConverter.parseCalendar(toDate);

            // With the range picker hidden, both bounds use the first date, so the search covers a
            // single day.
            if (rangeDateLayout.getVisibility() != View.VISIBLE)
                highDate = lowDate;

            // Any city containing quotes stops the search with an error dialog and sends no
            // request. The dialog appears only when the activity is still attached.
            if (AppUtils.hasQuotes(toCity) || AppUtils.hasQuotes(fromCity)) {
                if (instance.activity != null) {
                    AlertDialogEx.AlertDialogBuilder dialog = new AlertDialogEx.AlertDialogBuilder(
                            instance.activity)
                            .setTitle("خطا")
                            .setMessage("از علائم در جستجو استفاده ننمائید")
                            .setCancelable(false)
                            .setPositiveButton("تائید", null);

                    dialog.create().show();
                }
                return;
            }

            // A fresh search removes the adapter and zeroes the statistics before the reply
            // arrives; later pages keep the list.
            if (requestedPageNumber <= 1) {
                resultsList.setAdapter(null);
                updateStatistics(0, 0);
            }

            requestSearch(toCity, fromCity, lowDate, highDate, pageSize,
                    silent, requestedPageNumber, new SearchCallback() {
                        @Override
                        public void onResult(TripList list, String serverResult,
                                             int requestedPageNumber, String message) {
                            handleSearchResult(list, serverResult, requestedPageNumber, message);
                        }
                    });

            SharedPreferences settings = activity.getSharedPreferences(AppUtils.prefsName, 0);

            SharedPreferences.Editor editor = settings.edit();

            // The saved cities are digit-normalized but not trimmed, unlike the values sent in the
            // query.
            editor.putString("txtSearchFromCity", AppUtils.normalizeDigits(fromCityInput.getText().toString()));
            editor.putString("txtSearchToCity", AppUtils.normalizeDigits(toCityInput.getText().toString()));

            editor.putString("btnDepartureDate", departureDatePicker.getSelectedDateSolar());
            editor.putString("btnDepartureDate2", departureDatePicker2.getSelectedDateSolar());

            //If date range is visible
            if (rangeDateLayout.getVisibility() == View.VISIBLE) {
                editor.putString("ShowRangeDate", "1");
            } else {
                editor.putString("ShowRangeDate", "0");
            }

            editor.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_search_menu, menu);

        // collapseSearchBox acts only when searchBoxHidden is false, so this call changes nothing
        // when the flag is already set.
        if (searchBoxHidden)
            collapseSearchBox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.btnSearchMenuItem:
                MainActivity.instance.closeDrawers();
                // The menu button toggles the form, opening it with the keyboard or closing it,
                // and closes any open drawers first.
                hideShowSearchBox();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Has no guard, so calling it while the form is already expanded runs the expand animation
     * again.
     */
    protected void expandSearchBox() {
        AnimationUtils2.expand(searchBoxLayout);
        searchBoxHidden = false;
    }

    protected void collapseSearchBox() {
        // The guard makes repeated calls, such as one per scroll event, animate and hide the
        // keyboard only once.
        if (!searchBoxHidden) {
            AnimationUtils2.collapse(searchBoxLayout);
            searchBoxHidden = true;
            AppUtils.hideKeyboard(activity, this);
        }
    }

    private void hideShowSearchBox() {
        if (searchBoxHidden) {
            //show search box
            expandSearchBox();

            // When the form opens, focus goes to the origin field and the soft keyboard is
            // requested for it.
            fromCityInput.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.showSoftInput(fromCityInput, InputMethodManager.SHOW_IMPLICIT);
        }

        else {
            //Hide search box
            collapseSearchBox();

            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden only when the activity has a focused view to supply a window
            // token.
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null)
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void bindResultAdapter() {
        resultAdapter = new TripsRecyclerAdapter(activity, tripList.trips);

        resultsList.setAdapter(resultAdapter);
    }

    /**
     * Shows the number of loaded items, and adds the total only when it differs. For example, (30,
     * 75) shows both counts, while (12, 12) shows only the first.
     */
    private void updateStatistics(int itemCount, int totalItemsCount) {

        TextView statistics = (TextView) rootView.findViewById(R.id.txtStatistics);

        String statText = "تعداد نتایج: " + Integer.toString(itemCount);

        if (totalItemsCount != itemCount)
            statText += "    تعداد کل نتایج: " + Integer.toString(totalItemsCount);

        statistics.setText(statText);
    }

    /**
     * Events must be posted on the thread whose looper this handler was created with, because they
     * change trips and notify the adapter directly.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A push that arrives before the first result has loaded has nothing to update.
            if (instance == null || msg.obj == null || instance.tripList == null)
                return;

            // msg.obj must be a Pair<String, Long>: first is compared with event names and second
            // with trip ids.
            Pair<String, Long> pair = (Pair<String, Long>) msg.obj;

            // Only the first trip whose id matches is updated. The adapter is refreshed for a
            // matching trip even when the event name is neither of the two handled names.
            for (final TripInfo tripInfo : instance.tripList.trips) {
                if (tripInfo.id == pair.second) {
                    if (pair.first.equals("PassengerAccepted")) {
                        tripInfo.isNowPassenger = true;
                        tripInfo.passengerAccepted = true;
                    } else if (pair.first.equals("PassengerRejected")) {
                        tripInfo.isNowPassenger = false;
                        tripInfo.passengerAccepted = false;
                    }

                    resultAdapter.notifyDataSetChanged();

                    break;
                }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0:
                // Only a successful return from TripInfoActivity, with a logged-in user, updates
                // the list.
                if (resultCode != Activity.RESULT_OK || ProfileFragment.currentUser == null)
                    break;

                if (this.selectedPosition != -1) {

                    // Copies the passenger flag and seat count returned by the activity into the
                    // selected trip, with defaults of false and 0 when the extras are absent.
                    this.tripList.trips
                            .get(this.selectedPosition)
                            .isNowPassenger = data.getBooleanExtra("IsNowPassenger", false);
                    this.tripList.trips
                            .get(this.selectedPosition)
                            .passengerSeatCount = data.getByteExtra("PassengerSeatCount", (byte) 0);

                    resultAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return Whether the search box was visible
     */
    public boolean toggleSearchBox() {
        // Never expands the form, and collapses it only when it is visible.
        if (!searchBoxHidden) {
            collapseSearchBox();
            return true;
        } else
            return false;
    }
}

/*
 * A fragment lists the driver's own trips and lets the user create, edit, view, delete, flag as
 * full or mark as done each trip through a context menu. Loading and mutating calls go through
 * task classes (GetUserTripsTask, DeleteTripTask, FlagTripAsFullTask, ActionTask), which receive
 * the static instance and later call back into the public show/hide/set methods. Those callbacks
 * mutate tripData and rebuild the adapter. Editors and the passenger screen are opened with
 * startActivityForResult, and the request codes 0 to 3 decide in onActivityResult whether to
 * reload or patch the list locally. Static fields pendingTripId and reloadRequested let other code
 * queue an action that runs after the next load completes.
 */
package com.renravo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.BaseFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.adapter.TripListAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.CreditInfo;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.soap.ActionTask;
import com.renravo.soap.DeleteTripTask;
import com.renravo.soap.FlagTripAsFullTask;
import com.renravo.soap.GetUserTripsTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The static instance field points at the live fragment while its view exists, and is cleared in
 * onDestroy. Both the task callbacks and the menu code reach the fragment and its trip data
 * through it rather than through this.
 */
public class TripManagerFragment extends BaseFragment
{
    // References to instances of fragments for static access
    public static TripManagerFragment instance;

    /**
     * rootView is inflated once per onCreateView and holds the list and the swipe-refresh layout.
     */
    View rootView;
    SwipeRefreshLayout refreshLayout;
    ListView tripList;
    Menu optionsMenu;
    /**
     * Starts as an empty TripList so code that reads tripData.trips before the first load finishes
     * has an object to work on; setTripData replaces it wholesale.
     */
    TripList tripData = new TripList(0);
    /**
     * Scroll state captured by refreshTripList just before a reload, and reapplied by
     * refreshListAdapter after the new adapter is set. Without it the list would jump to the top
     * on every refresh.
     */
    int listPosition, listOffset;
    boolean showingTemplates = false;

    // Any message posted here reloads the trip list
    public Handler refreshHandler = new Handler()
    {
        // The message contents are ignored; any post reloads the list. The handler is bound to the
        // looper of the thread that constructs the fragment.
        @Override
        public void handleMessage(Message msg)
        {
            refreshTripList();
        }
    };

    /**
     * -1 means nothing pending. When another screen sets a trip id here, the next completed load
     * opens that trip's passenger screen and then resets the field to -1.
     */
    public static long pendingTripId = -1;
    /**
     * When true, the next load result, whether success or message, opens the template chooser
     * instead of its usual handling, then resets the flag.
     */
    public static boolean reloadRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The menu flag is set before the list is loaded, so onCreateOptionsMenu will run and fill
        // optionsMenu for later use by showResultMessage.
        rootView = inflater.inflate(R.layout.fragment_trip_manager, container, false);
        setHasOptionsMenu(true);

        instance = this;
        tripList = (ListView) rootView.findViewById(R.id.lstResults);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped right away; the reload itself runs through
                // refreshTripList like the menu refresh button, so the same scroll saving and wait
                // dialog apply.
                refreshLayout.setRefreshing(false);
                refreshTripList();
            }
        });

        refreshTripList();

        // A plain tap opens the row's context menu. The list is registered only for the duration
        // of showContextMenuForChild and then unregistered, so a long press on a row does not open
        // the menu on its own.
        tripList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                registerForContextMenu(tripList);
                tripList.showContextMenuForChild(view);
                unregisterForContextMenu(tripList);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Kept so the refresh item can be made visible again from the OK button of a result
        // dialog.
        optionsMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_trip_manager_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Anything else falls through to the superclass, whose return
        // value is passed on.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.btnRefreshMenuItem:
                refreshTripList();
                break;
            case R.id.btnNewtripMenuItem:
                showTripTemplates();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Two trips count as the same route when the from city, to city, from detail and to detail
     * strings are all equal; the ids and times are ignored. Each of the four fields is
     * dereferenced on newTrip.
     */
    private boolean containsDuplicateTrip(List<TripInfo> trips, TripInfo newTrip) {
        for (TripInfo trip : trips) {
            if (
                    newTrip.fromCityName.equals(trip.fromCityName) &&
                            newTrip.toCityName.equals(trip.toCityName) &&
                            newTrip.fromDetail.equals(trip.fromDetail) &&
                            newTrip.toDetail.equals(trip.toDetail)
                    ) return true;
        }

        return false;
    }

    /**
     * Offers up to three earlier routes as templates for a new trip, or goes straight to an empty
     * editor when there are no loaded trips. The chosen template, or null, is passed to
     * openTripEditor, which opens UpdateTripInfoActivity with request code 0.
     */
    public void showTripTemplates() {
        if (tripData.trips == null || tripData.trips.size() == 0) {
            openTripEditor(null, null);
            return;
        }

        // Routes are taken in list order, skipping any route already picked, and the loop stops at
        // three because the dialog layout has exactly three option buttons. Example: trips A→B,
        // A→B, C→D, E→F, G→H yield A→B, C→D and E→F.
        final List<TripInfo> templateTrips = new ArrayList<>();
        for (TripInfo trip : tripData.trips) {
            if (containsDuplicateTrip(templateTrips, trip)) continue;

            templateTrips.add(trip);
            if (templateTrips.size() == 3) break;
        }

        if (templateTrips.size() == 0) {
            openTripEditor(null, null);
            return;
        }

        // A translucent, untitled dialog sized to its content hosts the layout with the new-trip
        // option, three template options and two buttons.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_trip_templates);
        dialog.setTitle("انتخاب از نمونه های قبلی");
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        final Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
        // Continue stays disabled until any radio button reports a checked change, so the click
        // handler never runs with nothing chosen.
        btnContinue.setEnabled(false);
        final RadioButton rbNewTrip = (RadioButton) dialog.findViewById(R.id.rbNew);
        final List<RadioButton> rbList = new ArrayList<>();
        rbList.add((RadioButton) dialog.findViewById(R.id.rbOption1));
        rbList.add((RadioButton) dialog.findViewById(R.id.rbOption2));
        rbList.add((RadioButton) dialog.findViewById(R.id.rbOption3));

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                btnContinue.setEnabled(true);
            }
        };

        rbNewTrip.setOnCheckedChangeListener(listener);

        // All three template buttons start hidden and get the shared enabling listener; the next
        // loop shows only as many as there are templates, so index i of rbList always matches
        // index i of templateTrips.
        for (RadioButton rb : rbList) {
            rb.setVisibility(View.GONE);
            rb.setOnCheckedChangeListener(listener);
        }

        for (int i = 0; i < templateTrips.size(); i++) {
            TripInfo trip = templateTrips.get(i);
            String text = trip.fromCityName + " به " + trip.toCityName;

            rbList.get(i).setText(text);
            rbList.get(i).setVisibility(View.VISIBLE);
        }

        dialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new-trip option wins if checked. Otherwise the first checked template button
                // is used, and only indices below templateTrips.size() are inspected, which
                // matches the visible buttons.
                if (rbNewTrip.isChecked()) {
                    openTripEditor(null, null);
                } else {
                    for (int i = 0; i < templateTrips.size(); i++) {
                        if (rbList.get(i).isChecked()) {
                            openTripEditor(null, templateTrips.get(i));
                            break;
                        }
                    }
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * A normal new-trip editor that does not ask for a return trip.
     */
    private void openTripEditor(CreditInfo credit, TripInfo template) {
        openTripEditorForReturn(credit, template, false);
    }

    /**
     * Every trip created here comes back through onActivityResult with request code 0.
     * requestReturnTrip tells the editor that the template is a trip whose return leg should be
     * entered.
     */
    private void openTripEditorForReturn(CreditInfo credit, TripInfo template, boolean requestReturnTrip) {
        Intent intent = new Intent(activity, UpdateTripInfoActivity.class);
        Bundle bundle = new Bundle();
        // The task type travels as the enum ordinal, so the editor must decode it with the same
        // TaskType order.
        bundle.putInt("taskType", UpdateTripInfoActivity.TaskType.NEW.ordinal());
        bundle.putBoolean("requestReturnTrip", requestReturnTrip);
        bundle.putParcelable("template", template);

        intent.putExtras(bundle);
        // Request code 0 marks a new trip; onActivityResult reloads the list for it and may chain
        // a return-trip editor.
        startActivityForResult(intent, 0);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Context Menu
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (v.getId() == R.id.lstResults) {
            // The row index is read from the hidden position label inside the row view, not from
            // the menu info's position, and it indexes instance.tripData.trips directly. The label
            // text must therefore be a plain integer that matches the current list.
            AdapterView.AdapterContextMenuInfo infoMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
            TextView lblDepartureDateTime = (TextView) (infoMenu.targetView.findViewById(R.id.lblDepartureDateTime));
            TextView lblPosition = (TextView) (infoMenu.targetView.findViewById(R.id.lblPosition));
            int position = Integer.valueOf(lblPosition.getText().toString());
            TripInfo trip = instance.tripData.trips.get(position);

            menu.setHeaderTitle(lblDepartureDateTime.getText().toString());
            // Item ids are the indices into this string array; onContextItemSelected looks up the
            // name again from the same array by id. Reordering the array changes both places
            // together, but the labels compared below must still match it exactly.
            String menuItems[] = getResources().getStringArray(R.array.user_trips_result_item_menu);
            boolean canModify = true;
            // Trips departing before today become read-only: the edit, delete and full-seats
            // entries are added but disabled, while view and passenger entries stay usable.
            if (AppUtils.isBeforeToday(trip.departureTime)) canModify = false;
            for (int i = 0; i < menuItems.length; i++) {
                // Menu order follows the array index because both the id and the order argument
                // are i.
                MenuItem item = menu.add(Menu.NONE, i, i, menuItems[i]);
                if (!canModify) {
                    if (
                            menuItems[i].equals("ویرایش") ||
                                    menuItems[i].equals("حذف") ||
                                    menuItems[i].equals("همه صندلی ها پر شد")
                            ) {
                        item.setEnabled(false);
                    }
                }

                // The full-seats entry is a checkable item whose check mark mirrors trip.full when
                // the menu is built. onContextItemSelected reads that mark to decide which
                // direction to toggle.
                if (menuItems[i].equals("همه صندلی ها پر شد")) {
                    item.setCheckable(true);
                    item.setIcon(R.drawable.trip_full);
                    if (trip.full) item.setChecked(true);
                    else item.setChecked(false);
                }

                // The entry that marks a trip done is enabled only if the trip is not already done
                // and AppUtils.isWithinWindow accepts its departure time.
                if (menuItems[i].equals("ثبت پایان سفر")) {
                    if (trip.done || !AppUtils.isWithinWindow(trip.departureTime)) item.setEnabled(false);
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row is resolved again from the hidden position label, as in onCreateContextMenu, so
        // both methods pick the same TripInfo.
        AdapterView.AdapterContextMenuInfo infoMenu = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = getResources().getStringArray(R.array.user_trips_result_item_menu);
        // Maps the item id back to its label. This works only because onCreateContextMenu used the
        // array index as the id.
        String menuItemName = menuItems[menuItemIndex];
        TextView lblPosition = (TextView) (infoMenu.targetView.findViewById(R.id.lblPosition));
        int position = Integer.valueOf(lblPosition.getText().toString());
        final TripInfo trip = instance.tripData.trips.get(position);

        if (menuItemName.equals("ویرایش")) {
            final Intent intent = new Intent(activity, UpdateTripInfoActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("trip", trip);
            bundle.putInt("taskType", UpdateTripInfoActivity.TaskType.EDIT.ordinal());

            // For a trip with a repeatTemplate, the user picks between changing only this trip and
            // changing all related trips. The second choice adds updateAll=true; both start the
            // editor with request code 1. Cancelling the dialog opens nothing.
            if (trip.repeatTemplate != null) {
                new AlertDialogEx.AlertDialogBuilder(activity).
                        setTitle("باهمسفر").
                        setMessage("آگهی سفر مورد نظر بعنوان بخشی از سفرهای منظم هفتگی بوده است.\n\nآیا مایل به اعمال تغییرات تنها در همین آگهی هستید یا کلیه آگهی های مرتبط به آن تغییر یابد؟").
                        setCancelable(true).
                        setNegativeButton("فقط همین آگهی", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 1);
                            }
                        }).
                        setPositiveButton("کلیه آگهی ها", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                intent.putExtras(bundle);
                                intent.putExtra("updateAll", true);
                                startActivityForResult(intent, 1);
                            }
                        }).
                        create().
                        show();
            } else {
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        } else if (menuItemName.equals("حذف")) {
            // Deletion asks for confirmation first; the server call and the list update happen
            // through DeleteTripTask and removeTrip.
            confirmDeleteTrip(trip);
        } else if (menuItemName.startsWith("مشاهده")) {
            // Opens the same editor in read-only SHOW mode. Request code 2 lets onActivityResult
            // react only to a favourite change.
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, UpdateTripInfoActivity.class);
            bundle.putParcelable("trip", trip);
            bundle.putInt("taskType", UpdateTripInfoActivity.TaskType.SHOW.ordinal());

            intent.putExtras(bundle);
            startActivityForResult(intent, 2);
        } else if (menuItemName.startsWith("درخواستهای همسفری")) {
            openPassengers(trip);
        } else if (menuItemName.startsWith("همه صندلی ها پر شد")) {
            // isChecked reflects trip.full as set when the menu was built, so a checked item means
            // the trip is currently full and confirming sends false to reopen it; an unchecked
            // item sends true. The server result arrives through setTripFull.
            if (item.isChecked()) {
                new AlertDialogEx.AlertDialogBuilder(activity).
                        setTitle("باهمسفر").
                        setMessage("آگهی سفر شما مجددا در دسترس متقاضیان قرار گرفت.\n\nآیا اطمینان دارید؟").
                        setCancelable(false).
                        setNegativeButton("انصراف", null).
                        setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                FlagTripAsFullTask.start(trip.id, false, instance);
                            }
                        }).
                        create().
                        show();
            } else {
                new AlertDialogEx.AlertDialogBuilder(activity).
                        setTitle("باهمسفر").
                        setMessage("آگهی سفر شما ار دسترس متقضیان جدید خارج شد.\n\nآیا اطمینان دارید؟").
                        setCancelable(false).
                        setNegativeButton("انصراف", null).
                        setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                FlagTripAsFullTask.start(trip.id, true, instance);
                            }
                        }).
                        create().
                        show();
            }
        } else if (menuItemName.startsWith("ثبت پایان سفر")) {
            new AlertDialogEx.AlertDialogBuilder(activity).
                    setTitle("تائید پایان سفر").
                    setMessage("آیا از تائید انجام و پایان سفر اطمینان دارید؟").
                    setCancelable(false).
                    setNegativeButton("انصراف", null).
                    setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                        @Override
                        public void onClick(AlertDialogEx dialog, int which) {
                            markTripDone(trip);
                        }
                    }).
                    create().
                    show();
        }

        return true;
    }

    /**
     * Flags a trip as done on the server through ActionTask. The task body returns a Result that
     * is an error message when offline, or the SOAP error and value otherwise; ActionTask then
     * chooses the success or error callback.
     */
    private void markTripDone(final TripInfo trip) {
        ActionTask.TaskAction task = new ActionTask.TaskAction() {
            @Override
            public ActionTask.Result run() {
                ActionTask.Result result;
                // No request is attempted without a connection; the Result carries only the
                // message.
                if (!NetworkUtils.isConnected(activity)) {
                    result = new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");
                } else {
                    org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("DriverFlagTripAsDone");
                    SoapClient.addParameter(request, "tripId", Long.valueOf(trip.id), long.class);
                    SoapResult response = SoapClient.invoke(request);
                    result = new ActionTask.Result(response.errorMessage, response.value);

                    // A value beginning with "$" triggers MainActivity.runSyncCheck(false). If
                    // that returns true, the same request object is sent once more and its
                    // response becomes the result; otherwise a fixed message replaces it. At most
                    // one retry happens.
                    if (response != null && response.value != null && response.value.toString().startsWith("$")) {
                        if (MainActivity.runSyncCheck(false)) {
                            response = SoapClient.invoke(request);
                            result = new ActionTask.Result(response.errorMessage, response.value);
                        } else {
                            response = new SoapResult("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");
                            result = new ActionTask.Result(response.errorMessage, response.value);
                        }
                    }
                }

                return result;
            }
        };

        ActionTask.SuccessCallback onSuccessCallback = new ActionTask.SuccessCallback() {
            @Override
            public void onSuccess(ActionTask.Result result) {
                // The callbacks check activity because the fragment may have been detached while
                // the request ran. Success updates the local TripInfo only, without a reload, and
                // then offers to open the passenger screen.
                if (activity != null) {
                    trip.done = true;
                    trip.doneTime = DateUtils.DateConverter.now();
                    new AlertDialogEx.AlertDialogBuilder(activity).
                            setTitle("نظر دهی در مورد مسافر").
                            setMessage("می توانید نظر خود را در مورد تک تک مسافران این سفر در صفحه هر مسافر و حداکثر تا 48 ساعت پس از آغاز سفر وارد نمائید.\n\nهم اکنون نظر میدهید؟").
                            setCancelable(false).
                            setNegativeButton("انصراف", null).
                            setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                                @Override
                                public void onClick(AlertDialogEx dialog, int which) {
                                    openPassengers(trip);
                                }
                            }).
                            create().
                            show();
                }
            }
        };

        ActionTask.ErrorCallback onErrorCallback = new ActionTask.ErrorCallback() {
            @Override
            public void onError(ActionTask.Result result) {
                if (activity != null) {
                    new AlertDialogEx.AlertDialogBuilder(activity).
                            setTitle("خطا در ثبت اتمام سفر").
                            setMessage("لطفلا پس از وقفه ای کوتاه مجددا تلاش نمائید.").
                            setCancelable(false).
                            setPositiveButton("تائید", null).
                            create().
                            show();
                }
            }
        };

        // The two nulls and the label are passed straight to ActionTask.start; the success and
        // error dialogs are the only UI this method adds.
        ActionTask.start(activity, task, onSuccessCallback, onErrorCallback, null, null, "Trip done");
    }

    /**
     * The trip is passed both as an id and as a parcel. Request code 3 makes onActivityResult
     * reload the whole list on return, whatever the result.
     */
    private void openPassengers(TripInfo trip) {
        Intent intent = new Intent(activity, PassengersActivity.class);

        Bundle bundle = new Bundle();
        bundle.putLong("tripId", trip.id);
        bundle.putParcelable("tripInfo", trip);
        intent.putExtras(bundle);

        startActivityForResult(intent, 3);
    }

    /**
     * Only the positive button deletes; the negative listener deliberately does nothing, and
     * setCancelable(false) means back cannot dismiss the dialog.
     */
    private void confirmDeleteTrip(final TripInfo trip)
    {
        AlertDialogEx.AlertDialogBuilder alertDialog = new AlertDialogEx.AlertDialogBuilder(activity);
        alertDialog.setMessage("آیا از حذف اطمینان دارید؟");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
        {
            public void onClick(AlertDialogEx dialog, int which)
            {
                deleteTripById(Long.valueOf(trip.id));
            }
        });
        alertDialog.setNegativeButton("خیر", new AlertDialogEx.AlertDialogClickListener()
        {
            public void onClick(AlertDialogEx dialog, int which)
            {
                // Nothing to do
            }
        });
        alertDialog.create().show();
    }

    private void refreshTripList()
    {
        // After onDestroy has cleared instance, reloads from the swipe listener or refreshHandler
        // become no-ops.
        if (instance == null) return;

        // Saves the first visible row and its pixel top before the load. Example: row 5 scrolled
        // 20 px above the edge gives listPosition 5 and listOffset -20, restored later by
        // setSelectionFromTop(5, -20).
        listPosition = tripList.getFirstVisiblePosition();
        View childView = tripList.getChildAt(0);
        listOffset = childView == null ? 0 : childView.getTop();

        // The task shows the wait dialog through showLoadingDialog and reports back through
        // setTripData or showResultMessage.
        GetUserTripsTask.start(0, instance);
    }

    /**
     * A new adapter is created over tripData.trips on every change instead of notifying the old
     * one, so list mutations must happen before this call.
     */
    private void refreshListAdapter()
    {
        TripListAdapter adapter = new TripListAdapter(activity, tripData.trips);

        tripList.setAdapter(adapter);
        // Reapplies the scroll state captured by the last refreshTripList; mutations that do not
        // reload reuse the earlier saved values.
        tripList.setSelectionFromTop(listPosition, listOffset);
    }

    //------------------------------------------------------------------------------------------------------------------------
    //region Loading data
    //------------------------------------------------------------------------------------------------------------------------

    public void showLoadingDialog(GetUserTripsTask task)
    {
        updateStatistics(0, 0);
        // The task is handed to WaitDialog, which receives the running load along with the
        // fragment's activity.
        WaitDialog.showWaitDialog(activity, task);
    }

    public void hideLoadingDialog()
    {
        // Dismissal is skipped once the fragment has no activity.
        if (activity != null)
            WaitDialog.dismissWaitDialog();
    }

    public void showResultMessage(String message)
    {
        if (activity == null) return;

        // A pending reloadRequested consumes this call: the template chooser opens instead of the
        // message.
        if (reloadRequested) {
            reloadRequested = false;
            showTripTemplates();
        } else {
            // An empty message is replaced by a fixed generic error text before it is shown.
            message = message.equals("") ? "خطای نا مشخص" : message;
            if (instance.activity != null)
                new AlertDialogEx.AlertDialogBuilder(instance.activity)
                    .setTitle("باهمسفر")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("تائید", (new AlertDialogEx.AlertDialogClickListener()
                    {
                        @Override
                        public void onClick(AlertDialogEx dialog, int which)
                        {
                            // Confirming the message makes the refresh action bar item visible
                            // again, so the user has a way to retry.
                            MenuItem item = optionsMenu.findItem(R.id.btnRefreshMenuItem);
                            if (item != null) item.setVisible(true);
                        }
                    })).create().show();
        }
    }

    public void setTripData(TripList tripData)
    {
        // A result arriving after detach is dropped entirely, including any pending trip or reload
        // request, which then stay set for the next load.
        if (activity != null) {
            this.tripData = tripData;

            updateStatistics(this.tripData.trips.size(), this.tripData.count);
            refreshListAdapter();

            // Opens the passenger screen for the trip queued in pendingTripId if it appears in the
            // fresh data. The id is cleared whether or not a match was found.
            if (pendingTripId != -1) {
                // If the loaded data has no list, this returns before clearing pendingTripId and
                // before the reloadRequested check.
                if (instance.tripData == null || instance.tripData.trips == null) return;

                for (TripInfo trip : instance.tripData.trips) {
                    if (trip.id == pendingTripId) {
                        openPassengers(trip);
                        break;
                    }
                }

                pendingTripId = -1;
            }

            // Runs after the adapter is rebuilt, so the template chooser sees the freshly loaded
            // trips.
            if (reloadRequested) {
                reloadRequested = false;
                showTripTemplates();
            }
        }
    }

    private void updateStatistics(int current, int total)
    {
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------------
    //region Delete trip
    //------------------------------------------------------------------------------------------------------------------------

    private void deleteTripById(Long tripId)
    {
        // DeleteTripTask reports back through showDeletingDialog, hideDeletingDialog,
        // showErrorDialog and removeTrip.
        DeleteTripTask.start(tripId, instance);
    }

    /**
     * Same wait dialog as loading, tied to the delete task.
     */
    public void showDeletingDialog(AsyncTask task)
    {
        WaitDialog.showWaitDialog(activity, task);
    }

    public void hideDeletingDialog()
    {
        if (activity != null)
            WaitDialog.dismissWaitDialog();
    }

    public void showErrorDialog(String message)
    {
        if (activity == null) return;

        // Empty messages become the same generic error text used by the other message dialogs.
        message = message.equals("") ? "خطای نا مشخص" : message;

        if (instance.activity != null)
            new AlertDialogEx.AlertDialogBuilder(instance.activity)
                .setTitle("خطا")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("تائید", null)
                .create().show();
    }

    /**
     * Deletes the trip locally after the server confirmed it, without reloading. count is
     * decremented only when the trip was found, but the success toast is shown either way.
     */
    public void removeTrip(long tripId)
    {
        if (activity == null) return;
        int position = indexOfTrip(tripId);

        if (position >= 0)
        {
            tripData.trips.remove(position);
            tripData.count--;
            refreshListAdapter();
        }

        if (instance.activity != null)
            CustomToast.makeToast(instance.activity, "با موفقیت حذف گردید", Toast.LENGTH_LONG).show();
    }

    /**
     * Linear search by id over the loaded trips; -1 when absent.
     */
    private int indexOfTrip(long tripId) {
        List<TripInfo> tList = tripData.trips;

        for (int i = 0; i < tripData.trips.size(); i++) {
            if (tripId == tList.get(i).id) return i;
        }

        return -1;
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------------
    //region Activity result
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code tells which screen returned: 0 new trip, 1 edit, 2 view, 3 passengers.
        switch (requestCode)
        {
            // With a result intent, the list reloads. A result code of 9 then opens a new editor
            // that uses the returned trip as template and asks for its return trip, which comes
            // back here again as request 0.
            case 0:
                if (data != null) {
                    TripInfo trip = data.getParcelableExtra("trip");
                    int registeredTripsCount = data.getIntExtra("registeredTripsCount", 1);

                    refreshTripList();

                    if (resultCode == 9)
                        openTripEditorForReturn(null, trip, true);
                }
                break;
            // The edited trip replaces the old entry at the same index, then the whole list is
            // reloaded. A trip id no longer in the list leaves everything unchanged and triggers
            // no reload.
            case 1:
                if (data != null) {
                    TripInfo trip = data.getParcelableExtra("trip");
                    int index = indexOfTrip(trip.id);

                    if (index >= 0) {
                        tripData.trips.remove(index);
                        tripData.trips.add(index, trip);

                        refreshTripList();
                    }
                }
                break;
            // Only an OK result with FavoriteChanged set, and a non-null
            // ProfileFragment.currentUser, rebuilds the adapter from the existing data; nothing is
            // fetched.
            case 2:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    boolean favoriteChanged = data.getBooleanExtra("FavoriteChanged", false);
                    if (ProfileFragment.currentUser != null && favoriteChanged) refreshListAdapter();
                }
                break;
            // The passenger screen always causes a full reload, since any returned data is
            // ignored.
            case 3:
                refreshTripList();
                break;
            default:
                break;
        }
    }

    //endregion

    public void showSavingDialog(AsyncTask task) {
        // Same wait dialog helper as loading and deleting, used for the flag-as-full task.
        WaitDialog.showWaitDialog(activity, task);
    }

    public void hideSavingDialog() {
        if (activity != null) WaitDialog.dismissWaitDialog();
    }

    /**
     * Error path of the flag-as-full task; empty messages get the generic text.
     */
    public void showFailureMessage(String message) {
        if (activity == null) return;

        message = message.equals("") ? "خطای نا مشخص" : message;

        if (instance.activity != null)
            new AlertDialogEx.AlertDialogBuilder(instance.activity)
                    .setTitle("خطا")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("تائید", null)
                    .create().show();
    }

    /**
     * Success path of FlagTripAsFullTask: the dialog text depends on the new state, then the local
     * TripInfo.full is updated and the adapter rebuilt, so the row and the next context menu's
     * check mark reflect it without a reload.
     */
    public void setTripFull(long tripId, boolean full) {
        if (activity != null) {
            if (full) {
                if (instance.activity != null)
                    new AlertDialogEx.AlertDialogBuilder(instance.activity)
                            .setTitle("باهمسفر")
                            .setMessage("آگهی سفر شما دیگر در دسترس متقاضیان قرار نخواهد گرفت.")
                            .setCancelable(false)
                            .setPositiveButton("تائید", null)
                            .create().show();
            } else {
                if (instance.activity != null)
                    new AlertDialogEx.AlertDialogBuilder(instance.activity)
                            .setTitle("باهمسفر")
                            .setMessage("آگهی سفر شما مجددا در دسترس متقاضیان قرار گرفت.")
                            .setCancelable(false)
                            .setPositiveButton("تائید", null)
                            .create().show();
            }
            int position = indexOfTrip(tripId);

            if (position >= 0) {
                TripInfo trip = tripData.trips.get(position);
                trip.full = full;
                refreshListAdapter();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference is what makes later refreshes and instance-based callbacks
        // stop touching this fragment.
        instance = null;
        super.onDestroy();
    }
}

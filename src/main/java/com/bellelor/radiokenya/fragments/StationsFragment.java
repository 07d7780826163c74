/*
 * Shows radio stations read from a Firestore collection in a RecyclerView, with ad placeholder
 * rows, scroll paging, pull-to-refresh and a search box. refresh runs the first query of up to 250
 * documents. loadStations turns the result into Station objects, keeps the active ones, sorts
 * them, and passes them to the view model and, with placeholders added, to the adapter and
 * allStations. Scrolling to the end requests the next page after lastDocument until a short page
 * sets endReached. Typed text is searched through the view model, and an empty box puts
 * allStations back in the adapter.
 */
package com.bellelor.radiokenya.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellelor.radiokenya.StationsViewModel;
import com.bellelor.radiokenya.adapters.StationAdapter;
import com.bellelor.radiokenya.helpers.AppConfig;
import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Station;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationsFragment extends Fragment {

    EditText searchBox;
    TextView resultsText;
    FirebaseAnalytics analytics;
    FirebaseFirestore firestore;
    String TAG = "Firestore";

    private StationAdapter stationAdapter;
    private StationListener listener;

    /**
     * Set by a user drag and cleared when a page request starts, so one drag asks for at most one
     * page.
     */
    boolean isScrolling = false;
    /**
     * True once a page came back with fewer than 250 documents; a reset load clears it.
     */
    boolean endReached = false;

    /**
     * Last raw document of the latest successful non-empty load, including documents dropped as
     * inactive; it is the startAfter cursor for the next page.
     */
    DocumentSnapshot lastDocument;

    private StationsViewModel viewModel;
    /**
     * The adapter's full list with ad placeholders, built up over all loads since the last reset;
     * an empty search box restores it.
     */
    private ArrayList<Station> allStations;

    SwipeRefreshLayout swipeRefresh;

    public StationsFragment() {
        // Required empty public constructor
    }

    /**
     * onAttach takes the listener from the activity again, so a fragment recreated through the
     * empty constructor has one too.
     */
    public static StationsFragment newInstance(StationListener listener) {
        StationsFragment fg = new StationsFragment();
        fg.listener = listener;
        return fg;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (StationListener) context;
    }

    /**
     * With reset the adapter's list is replaced and scroll paging may run again; otherwise the new
     * rows are appended. Either way the paging cursor moves to this result's last document.
     */
    private void loadStations(@NonNull Task<QuerySnapshot> task, boolean reset) {
        ArrayList<Station> stations = new ArrayList<>();

        if (task.isSuccessful()) {
            for (QueryDocumentSnapshot document : task.getResult()) {
                Log.d(TAG, document.getId() + " => " + document.getData());
                Station station = new Station();
                station.stationId = document.getId();
                station.name = (String) document.getData().get("station_name");
                station.streamUrl = (String) document.getData().get("stream_url");
                // Fields are copied as stored: img_url goes to description and bitrate to logoUrl,
                // each cast to String, so a value of another type there throws ClassCastException.
                station.description = (String) document.getData().get("img_url");
                station.genre = (String) document.getData().get("genre");
                station.logoUrl = (String) document.getData().get("bitrate"); //bitrate will be a string
                // The Long casts rely on Firestore returning integer numbers as Long; documents
                // without position or active keep Station's defaults for cacheExpiry and
                // sortOrder.
                if (document.getData().containsKey("position")) {
                    station.cacheExpiry = (Long) document.getData().get("position");
                }

                if (document.getData().containsKey("active")) {
                    station.sortOrder = (int) ((Long) document.getData().get("active")).longValue();
                }
                // Only stations whose sortOrder, read from active, equals 1 are kept; dropped
                // documents still count for the cursor below.
                if (station.sortOrder == 1) {
                    stations.add(station);
                }
            }

            try {
                // Orders the kept stations by the position value, ascending; e.g. positions 3, 1,
                // 2 become 1, 2, 3.
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station o1, Station o2) {
                        return Long.compare(o1.cacheExpiry, o2.cacheExpiry);
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The view model gets the list without ad placeholders; only allStations and the
            // adapter see them. A page is added to what both already hold, so search and a
            // cleared search box cover every loaded station.
            if (reset) {
                viewModel.setStations(stations);
            } else {
                viewModel.addStations(stations);
            }

            // A non-reset load appends to the existing allStations, so it relies on an earlier
            // reset load having set it; a reset starts from an empty list.
            ArrayList<Station> loaded = reset ? new ArrayList<>() : allStations;
            allStations = new ArrayList<>();

            // Insert an ad placeholder between stations at a growing interval
            int adsInterval = 12;
            // A placeholder goes before station index i when i is a multiple of the current
            // interval; the interval then grows by i and drops to 16 once above 32. Ads thus
            // precede indices 12 (interval becomes 24), 24 (48, so 16), then 32, 48, 64 and each
            // further multiple of 16. The count restarts with every page, since i counts within
            // this load only.
            for (int i = 0; i < stations.size(); i++) {

                if (i != 0 && i % adsInterval == 0) {
                    Station sp = new Station();
                    sp.name = "AD";
                    sp.genre = "";

                    allStations.add(sp);
                    adsInterval += i;
                    if (adsInterval > 32) {
                        adsInterval = 16;
                    }

                }
                allStations.add(stations.get(i));
            }

            // Without an adapter the result still reaches the view model and allStations.
            if (stationAdapter != null) {
                if (reset) {
                    stationAdapter.updateStations(allStations);
                }
                else{
                    stationAdapter.appendStations(allStations);
                }
            }
            // During the loop allStations held only this load's rows; here it becomes the full
            // list again, with earlier rows first.
            loaded.addAll(allStations);
            allStations = loaded;
            // Every load moves the cursor, so scroll paging continues from the last load.
            if (reset) {
                endReached = false;
            }
            // An empty result leaves the cursor where it was.
            if ((task.getResult().getDocuments().size() > 0)) {
                lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }

        } else {
            // On failure the view model, adapter, allStations, cursor and endReached all stay
            // unchanged.
            Log.w(TAG, "Error getting documents.", task.getException());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // searchBox is set in onCreateView, so a hint before the view exists does nothing.
            // Clearing the box fires afterTextChanged, which shows allStations until the reset
            // load below replaces them.
            if (searchBox != null) {
                resultsText.setVisibility(View.GONE);
                searchBox.setText("");
                refresh(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the text also runs the TextWatcher's empty-box branch, so the adapter already
        // shows allStations when the page returns.
        if (searchBox != null) {
            searchBox.setText("");
            resultsText.setVisibility(View.GONE);
        }
    }

    public void refresh(final boolean reset) {
        // firestore is set in onCreate, so an earlier call returns without a query.
        if (firestore == null) {
            return;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        // Firestore orders a query with an inequality filter by that field, so pages arrive in
        // img_url order, which is also the order the startAfter cursor used for paging follows.
        firestore.collection(AppConfig.getStationsCollection())
                .limit(250L)
                .whereGreaterThan("img_url", "")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                        loadStations(task, reset);
                    }
                });
    }

    public void search(String query) {
        // Each call adds a new observer, tied to the activity's lifecycle, to the LiveData
        // returned for this query; each emission replaces the adapter list with the matches and
        // shows their count.
        resultsText.setVisibility(View.VISIBLE);
        resultsText.setText("Searching: `" + query + "`");
        viewModel.search(query).observe(getActivity(), new Observer<List<Station>>() {
            @Override
            public void onChanged(List<Station> stations) {
                resultsText.setText("Search results: Found " + stations.size() + " Radio Stations");
                if (stationAdapter != null) {
                    // The cast needs the view model to deliver an ArrayList; any other List type
                    // throws ClassCastException.
                    stationAdapter.updateStations((ArrayList<Station>) stations);
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        // Logs a search event with the raw query on every call, which includes each keystroke
        // passed on by the TextWatcher.
        analytics.logEvent("search", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .build();
        firestore.setFirestoreSettings(settings);

        viewModel = ViewModelProviders.of(this).get(StationsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_stations, null);

        swipeRefresh = view.findViewById(R.id.swipeToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh replaces the list, as the first load does.
                refresh(true);
            }
        });
        RecyclerView recyclerView;
        LinearLayoutManager layoutManager;
        recyclerView = view.findViewById(R.id.list_stations);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        stationAdapter = new StationAdapter(getActivity(), new ArrayList<Station>(), listener);
        recyclerView.setAdapter(stationAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The flag is set only by a user drag.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The end counts as reached when the first visible position plus the number of
                // laid-out children equals the item count, e.g. 240 + 10 = 250.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Load the next page once the user scrolls to the end of the list
                if (isScrolling && (firstVisibleItemPosition + visibleItemCount == totalItemCount)) {
                    if (!endReached) {
                        isScrolling = false;
                        // Until a successful non-empty load has set the cursor, no page is
                        // requested.
                        if (lastDocument != null) {
                            firestore.collection(AppConfig.getStationsCollection())
                                    .whereGreaterThan("img_url", "")
                                    .startAfter(lastDocument)
                                    .limit(250L)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            loadStations(task, false);
                                            // A page shorter than 250 documents means the
                                            // collection is exhausted, so scroll paging stops. A
                                            // failed page has no result; the next drag tries again.
                                            if (task.isSuccessful() && task.getResult().size() < 250) {
                                                endReached = true;
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });

        // Starts the first load with reset before the search views below are found; its result
        // arrives later through the callback.
        refresh(true);

        resultsText = view.findViewById(R.id.txtSearchResults);
        searchBox = view.findViewById(R.id.edSearch);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the Enter-key check is one alternative beside the
                // two IME actions, and those actions match without reading event.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                        || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                        || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    search(v.getText().toString());
                    InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                // Returning true consumes every editor action, including ones that started no
                // search.
                return true;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Every non-empty change runs a search, so typing searches on each keystroke. An
                // empty box hides the results text and restores the unfiltered list with
                // placeholders, provided a load has already set allStations.
                if (!query.isEmpty()) {
                    search(query);
                } else {

                    if (stationAdapter != null) {
                        if (allStations != null) {
                            resultsText.setVisibility(View.GONE);
                            stationAdapter.updateStations(allStations);
                        }

                    }

                }
            }
        });

        return view;
    }

}

/*
 * Shows the user's saved favourite stations in a list read from PreferenceStore, with an
 * empty-state layout when none are saved. onAttach takes the store and the listener from the host
 * activity and reads the favourites once, so onCreateView can build the adapter with them.
 * loadFavorites then rereads the store and hands the fresh list to the adapter. The page reloads
 * whenever the pager reports it visible after the view exists, so favourites changed on other
 * pages show up here.
 */
package com.bellelor.radiokenya.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellelor.radiokenya.adapters.FavoritesAdapter;
import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    private ListView listView;
    private PreferenceStore favStore;

    /**
     * Replaced as a whole on each store read rather than changed in place; the adapter receives
     * each new list through updateFavorites.
     */
    private ArrayList<Station> favorites = new ArrayList<Station>();
    private StationListener listener;
    private FavoritesAdapter adapter;

    private TextView messageText;
    private LinearLayout emptyLayout;

    public FavoritesFragment() {

    }

    /**
     * onAttach takes the listener from the activity again, so a recreated instance has one too.
     */
    public static FavoritesFragment newInstance(StationListener listener) {
        FavoritesFragment fg = new FavoritesFragment();
        fg.listener = listener;
        return fg;
    }

    /**
     * Needs favStore, emptyLayout and adapter, so it can run only after onAttach and onCreateView
     * have set them; an empty store result shows the empty layout and gives the adapter an empty
     * list.
     */
    private void loadFavorites() {
        favorites = favStore.getFavourites();
        Log.v("FavsFrag", "Refresh");
        if (favorites.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        adapter.updateFavorites(favorites);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may show this page before its view exists; onCreateView loads it then.
        if (isVisibleToUser && emptyLayout != null) {
            loadFavorites();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        favStore = new PreferenceStore(context);
        // The host activity must implement StationListener, or this cast throws ClassCastException
        // when the fragment attaches.
        listener = (StationListener) context;
        favorites = favStore.getFavourites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_favs, null);
        listView = view.findViewById(R.id.list_stations);
        messageText = view.findViewById(R.id.txtMessage);
        emptyLayout = view.findViewById(R.id.lyEmpty);

        if (favorites.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // The adapter starts with the list read in onAttach; the loadFavorites call just below
        // rereads the store and replaces it.
        adapter = new FavoritesAdapter(getActivity(), favorites, listener);
        listView.setAdapter(adapter);

        loadFavorites();
        return view;
    }

}

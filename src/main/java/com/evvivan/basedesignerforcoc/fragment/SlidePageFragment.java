/*
 * Shows one category page of base layouts for the selected town hall level, as a grid or list of
 * thumbnails listed from a Dropbox folder. onCreateView builds the Dropbox client, Picasso, the
 * adapter over the entries list and the favorites database, then starts a LoadFilesTask. That
 * task's onPreExecute clears entries and derives folderPath from townHallLevel and the page title.
 * Its background step lists the folder, and onPostExecute copies the result into entries only if
 * the task is still the one held in loadTask. Each bound item reads and toggles its favorite state
 * in the database and opens a map viewer when tapped.
 */
package com.evvivan.basedesignerforcoc.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.control.AutofitRecyclerView;
import com.evvivan.basedesignerforcoc.model.HallLevel;
import com.evvivan.basedesignerforcoc.model.HallLevelCatalog;
import com.evvivan.basedesignerforcoc.util.DropboxThumbnailHandler;
import com.evvivan.basedesignerforcoc.util.FavoriteDatabase;
import com.evvivan.basedesignerforcoc.util.GridMarginDecoration;
import com.evvivan.basedesignerforcoc.util.KeyDecoder;
import com.evvivan.basedesignerforcoc.util.PicassoProvider;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SlidePageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SlidePageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TITLE_NAME = "title_name";
    private static final String ARG_TOWN_HALL_LEVEL = "level";

    HallLevelCatalog townHallRepository;
    /**
     * Level whose folder is listed; replaced in onCreateView by the saved "town_hall_level"
     * preference and later by loadLevel.
     */
    int townHallLevel = -1;
    /**
     * Written in LoadFilesTask.onPreExecute on the main thread before the background listing reads
     * it; empty until the first task starts.
     */
    String folderPath = "";
    MapAdapter adapter;
    /**
     * The adapter holds this same list object, so tasks change it in place with clear and addAll
     * instead of assigning a new list.
     */
    List<Metadata> entries;
    DbxRequestConfig dbxConfig;
    DbxClientV2 dbxClient;
    StaggeredGridLayoutManager gridLayoutManager;
    SharedPreferences preferences;
    FavoriteDatabase favorites;
    ProgressBar progressBar;
    /**
     * Latest task started; each task sets itself here in onPreExecute, so an older task that
     * finishes later drops its result.
     */
    LoadFilesTask loadTask;

    AutofitRecyclerView recyclerView;
    View emptyLayout;

    public SlidePageFragment() {
        // Required empty public constructor
    }

    /**
     * The title stored here is read back in onPreExecute to build the folder name.
     */
    public static SlidePageFragment newInstance(HallLevel townHall) {
        SlidePageFragment fragment = new SlidePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_NAME, townHall.getTitle());
        args.putInt(ARG_TOWN_HALL_LEVEL, townHall.getLevel());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebinds every visible item, which re-reads each favorite state from the database.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The new task takes over loadTask in onPreExecute, so the result of any task still running is
     * ignored when it arrives.
     */
    public void loadLevel(int level) {
        townHallLevel = level;
        new LoadFilesTask().execute();
    }

    /**
     * Needs recyclerView and gridLayoutManager from onCreateView; true restores the captured
     * staggered grid, while false builds a new vertical linear manager on every call.
     */
    public void setListStyle(Boolean smallMap) {
        recyclerView.setLayoutManager(smallMap ? gridLayoutManager : new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_builder, container, false);
        view.findViewById(R.id.fab).setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.rv_map);
        emptyLayout = view.findViewById(R.id.empty_layout);
        // Tapping the empty placeholder retries the listing.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (entries == null) {
                        entries = new ArrayList<>();
                    }
                    new LoadFilesTask().execute();
                } catch (Exception e) {

                }
            }
        });

        townHallRepository = new HallLevelCatalog(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to 9 when no level has been saved; TownFragment writes this key when the user
        // picks a level.
        townHallLevel = preferences.getInt("town_hall_level", 9);

        dbxConfig = new DbxRequestConfig("dropbox/MapsofCOC2017", "en_US");
        KeyDecoder decoder = new KeyDecoder();
        String dropboxApiKey = decoder.getApiKey();
        dbxClient = new DbxClientV2(dbxConfig, dropboxApiKey);
        // Must run before the adapter is created, because MapAdapter takes its Picasso instance
        // from PicassoProvider.get().
        PicassoProvider.init(getContext(), dbxClient);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridMarginDecoration(getContext()));
        entries = new ArrayList<>();
        adapter = new MapAdapter(entries);
        recyclerView.setAdapter(adapter);

        // Captured before setListStyle so the grid manager can be restored after a switch to the
        // linear list.
        gridLayoutManager = recyclerView.getStaggeredLayoutManager();
        // The preference defaults to true, which selects the grid.
        setListStyle(preferences.getBoolean("pref_list_view_style", true));

        favorites = new FavoriteDatabase(getContext());
        // Opened here and closed in onDestroyView; bindThumbnail queries it for every row, so it
        // must be open before the list is first laid out.
        favorites.open();

        new LoadFilesTask().execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView opens a new one when the page is shown again.
        favorites.close();
    }

    public class MapAdapter extends
            RecyclerView.Adapter<MapAdapter.MapItemViewHolder> {
        private List<Metadata> items;
        public final Picasso picasso;

        public MapAdapter(List<Metadata> items) {
            this.items = items;
            this.picasso = PicassoProvider.get();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MapItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_map, parent, false);
            return new MapItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MapAdapter.MapItemViewHolder holder, int position) {
            bindThumbnail(holder, position);
        }

        public void bindThumbnail(final MapItemViewHolder holder, int position) {
            // Every entry is cast to FileMetadata, so the listing is expected to hold files only.
            final Metadata metadata = items.get(position);
            Uri photoUri = DropboxThumbnailHandler.thumbnailUri((FileMetadata) metadata);
            // The first attempt uses Picasso's cache only; if that fails, onError repeats the load
            // with the network allowed and shows the placeholder on error.
            picasso.load(photoUri)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Try again online if cache failed
                            Uri photoUri = DropboxThumbnailHandler.thumbnailUri((FileMetadata) metadata);
                            picasso.load(photoUri)
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(holder.thumbnail);
                        }
                    });

            // findFavoriteId gives -1 when the path is not a favorite. The id, or -1, is kept in
            // the item view's tag, so the click handler knows the current state without another
            // query.
            int favoriteId = favorites.findFavoriteId(metadata.getPathLower());
            if (favoriteId != -1) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
                holder.itemView.setTag(favoriteId);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_border);
                holder.itemView.setTag(-1);
            }
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the tag at click time rather than the bound value, so repeated taps
                    // toggle correctly.
                    int favoriteId = (int) holder.itemView.getTag();
                    if (favoriteId != -1) {
                        favorites.removeFavoriteById(favoriteId);
                        holder.itemView.setTag(-1);
                        holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_border);
                    } else {
                        // The returned row id becomes the tag, so a second tap can remove this
                        // favorite by id.
                        Long insertId = favorites.insertFavorite("", metadata.getPathLower());
                        holder.itemView.setTag(insertId.intValue());
                        holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
                    }
                    // Rebinds every row so they all re-read their state from the database.
                    adapter.notifyDataSetChanged();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expects the context to be a FragmentActivity; shows a ViewMapFragment dialog
                    // for this entry's lower-case path.
                    FragmentTransaction ft = ((FragmentActivity)getContext()).getSupportFragmentManager().beginTransaction();
                    ViewMapFragment newFragment = ViewMapFragment.newInstance(metadata.getPathLower());
                    newFragment.show(ft, newFragment.getTag());
                }
            });
        }

        public class MapItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public final Context context;
            public ImageView favoriteIcon;

            public MapItemViewHolder(View view) {
                super(view);
                context = view.getContext();
                thumbnail = view
                        .findViewById(R.id.iv_li_thumb);
                favoriteIcon = view.findViewById(R.id.iv_li_favorite);
            }

        }
    }

    /**
     * Lists the folder on a background thread; the main thread then puts the result in entries,
     * unless a newer load has replaced this one.
     */
    class LoadFilesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread; finishLoading reads it on the main thread only after
         * doInBackground has returned.
         */
        private final List<Metadata> loaded = new ArrayList<>();

        /**
         * Runs inside doInBackground and uses the folderPath set in onPreExecute. The final list
         * is the reverse of the listing order: pages [a, b] then [c] give [c, b, a].
         */
        protected Void loadEntries(Void[] v) {
            try {
                // List the level's Dropbox folder, following the cursor while more entries remain
                ListFolderResult result = dbxClient.files().listFolder("/" + folderPath);
                while (true) {
                    loaded.addAll(result.getEntries());
                    if (!result.getHasMore()) {
                        break;
                    }
                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
                //Reverse list's order
                Collections.reverse(loaded);

            } catch (DbxException exception) {
                // On failure no pages are kept, so finishLoading shows the empty layout.
                loaded.clear();
                exception.printStackTrace();
            }
            return null;
        }

        protected void finishLoading(Void aVoid) {
            super.onPostExecute(aVoid);
            // A newer task now owns loadTask, the list and the spinner, so this result is
            // discarded.
            if (loadTask != this) {
                return;
            }
            // Updated in place because the adapter holds this same list object.
            entries.clear();
            entries.addAll(loaded);
            if (entries.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            // Only the latest task reaches this line, so the spinner stays visible until the
            // newest listing ends.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadEntries(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoading(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside execute, before doInBackground starts, so loadTask
            // and folderPath are set before the listing begins.
            loadTask = this;
            if (entries == null) {
                entries = new ArrayList<>();
            }

            // Clears the shown list on the UI thread while the listing loads.
            if (entries.size() > 0) {
                entries.clear();
                adapter.notifyDataSetChanged();
            }
            // %s prints the int in decimal: level 9 with a page title T gives "hall_9_T", listed
            // as "/hall_9_T".
            folderPath = String.format("hall_%s_%s", townHallLevel, getArguments().getString(ARG_TITLE_NAME));
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}

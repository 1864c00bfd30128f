/*
 * Shows the builder hall levels next to a list or grid of map files fetched from a Dropbox folder
 * for the chosen level, plus a sheet opened from a Fab. Picking a level saves it to shared
 * preferences, builds the folder name and starts a FolderLoadTask. That task lists the folder in
 * the background and refills the shared mapEntries list that MapAdapter displays. The host
 * activity hears of each level through OnHallChangedListener when a load begins. The favourites
 * database is opened during attach and view creation and closed on detach.
 */
package com.evvivan.basedesignerforcoc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.control.AutofitRecyclerView;
import com.evvivan.basedesignerforcoc.control.Fab;
import com.evvivan.basedesignerforcoc.model.HallLevel;
import com.evvivan.basedesignerforcoc.model.HallLevelCatalog;
import com.evvivan.basedesignerforcoc.util.DropboxThumbnailHandler;
import com.evvivan.basedesignerforcoc.util.FavoriteDatabase;
import com.evvivan.basedesignerforcoc.util.GridMarginDecoration;
import com.evvivan.basedesignerforcoc.util.KeyDecoder;
import com.evvivan.basedesignerforcoc.util.PicassoProvider;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppInstallAdHolder;
import unnamed.ContentAdHolder;

public class BuilderFragment extends Fragment {

	private static final String TAG = "BuilderFragment";

	SharedPreferences prefs;
	DbxRequestConfig dropboxConfig;
	DbxClientV2 dropboxClient;
	ProgressBar progressBar;
	View emptyLayout;

	/**
	 * Filled from HallLevelCatalog only while empty, so recreating the view does not add the
	 * levels a second time.
	 */
	List<HallLevel> townHalls = new ArrayList<>();
	TownHallAdapter townHallAdapter;
	private RecyclerView townHallList;
	private OnHallChangedListener listener;

	private HallLevelCatalog townHallDataStore;
	private int hallLevel;
	/**
	 * Dropbox folder name for the current level. For example, level 5 gives build_hall_5, which is
	 * listed as /build_hall_5.
	 */
	String buildFolder = "";
	/**
	 * MapAdapter keeps the list created in onCreateView, so loads clear and refill that same
	 * instance. It holds FileMetadata items and may also hold native ad objects.
	 */
	List<Object> mapEntries;
	MapAdapter mapAdapter;
	AutofitRecyclerView mapRecyclerView;
	StaggeredGridLayoutManager staggeredLayout;
	FavoriteDatabase favoritesStore;
	/**
	 * The load started most recently. Any other task skips its onPostExecute, so only the newest
	 * result reaches the screen.
	 */
	FolderLoadTask loadTask;
	private MaterialSheetFab materialSheet;

	public BuilderFragment() {
	}

	/**
	 * param1 is ignored, and the fragment receives no arguments.
	 */
	public static BuilderFragment newInstance(String param1) {
		BuilderFragment fragment = new BuilderFragment();
		return fragment;
	}

	private void setHallLevel(int level) {
		hallLevel = level;
		buildFolder = String.format("build_hall_%s", hallLevel);
		// onCreateView reads this saved level back and falls back to 3 when none is stored.
		prefs.edit().putInt("builder_hall_level", hallLevel).apply();
		try {
			// Every branch starts a new load, which replaces any earlier one still running; clearing
			// first empties the shown list while the new level loads.
			if (mapEntries == null) {
				mapEntries = new ArrayList<>();
				new FolderLoadTask().execute();
			} else if (mapEntries.size() > 0) {
				mapEntries.clear();
				mapAdapter.notifyDataSetChanged();
				new FolderLoadTask().execute();
			} else {
				new FolderLoadTask().execute();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * favoriteId is not used. Every map row is rebound instead, which reads each favourite state
	 * from the database again.
	 */
	public void refreshMap(int favoriteId) {
		mapAdapter.notifyDataSetChanged();
	}

	/**
	 * false gives a one-column vertical list. true reuses the view's staggered grid, whose span
	 * count AutofitRecyclerView adjusts to its width.
	 */
	public void setListStyle(Boolean smallMap) {
		RecyclerView.LayoutManager layoutManager;
		if (!smallMap) {
			layoutManager = new LinearLayoutManager(getContext(),
					LinearLayoutManager.VERTICAL, false);
		} else {
			layoutManager = staggeredLayout;
		}

		mapRecyclerView.setLayoutManager(layoutManager);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Activity activity = null;
		// A context that is not an Activity leaves activity null, so listener ends up null without
		// any exception.
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		try {
			// This cast throws if the activity does not implement the interface. The error is only
			// logged, and listener stays unset.
			listener = (OnHallChangedListener) activity;
		} catch (final ClassCastException e) {
			Log.e(TAG, activity.toString()
					+ " must implement OnHallChangedListener");
		}

		// The database is made here once; onCreateView opens it and onDetach closes it.
		if (favoritesStore == null) {
			favoritesStore = new FavoriteDatabase(getContext());
			favoritesStore.open();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_builder, container,
				false);
		Fab fab = view.findViewById(R.id.fab);
		View sheetView = view.findViewById(R.id.fab_sheet);
		View overlay = view.findViewById(R.id.overlay);
		int sheetColor = getResources().getColor(R.color.colorBackgroundCard);
		int fabColor = getResources().getColor(R.color.colorAccent);
		// Initialize material sheet FAB
		materialSheet = new MaterialSheetFab<>(fab,
				sheetView, overlay, sheetColor, fabColor);
		// Both callbacks are empty, so showing or hiding the sheet triggers nothing further.
		materialSheet.setEventListener(new MaterialSheetFabEventListener() {
			@Override
			public void onShowSheet() {
			}

			@Override
			public void onHideSheet() {
			}
		});

		emptyLayout = view.findViewById(R.id.empty_layout);
		// The empty layout becomes visible after a load ends with no entries, so tapping it starts
		// another load of the same folder.
		emptyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the load; its result replaces the entries, so none are listed twice.
				try {
					if (mapEntries == null) {
						mapEntries = new ArrayList<>();
						new FolderLoadTask().execute();
					} else {
						new FolderLoadTask().execute();
					}
				} catch (Exception e) {
				}
			}
		});

		townHallList = view.findViewById(R.id.rv_town_hall_list);
		townHallAdapter = new TownHallAdapter(getContext(), townHalls);
		townHallList.setLayoutManager(new LinearLayoutManager(getActivity()));
		townHallList.setAdapter(townHallAdapter);

		progressBar = view.findViewById(R.id.progressBar);

		//list view
		mapRecyclerView = view.findViewById(R.id.rv_map);

		townHallDataStore = new HallLevelCatalog(getContext());

		if (townHalls == null) {
			townHalls = new ArrayList<>();
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The last chosen level, or 3 when none is saved. TownHallAdapter marks the row that
		// matches it.
		hallLevel = prefs.getInt("builder_hall_level", 3);

		if (townHalls.size() == 0)
			townHalls.addAll(townHallDataStore.getBuilderHallLevels());
		buildFolder = String.format("build_hall_%s", hallLevel);
		// Create Dropbox client
		dropboxConfig = new DbxRequestConfig("dropbox/MapsofCOC2017", "en_US");
		KeyDecoder decoder = new KeyDecoder();
		// This client is also passed to PicassoProvider, so thumbnails are fetched through the
		// same client that lists the folders.
		dropboxClient = new DbxClientV2(dropboxConfig, decoder.getApiKey());
		PicassoProvider.init(getContext(), dropboxClient);
		mapRecyclerView.setHasFixedSize(true);

		mapRecyclerView.addItemDecoration(new GridMarginDecoration(getContext()));
		mapEntries = new ArrayList<>();
		mapAdapter = new MapAdapter(mapEntries);
		mapRecyclerView.setAdapter(mapAdapter);
		// Captured before setListStyle may replace it, so switching back to the grid restores the
		// view's own staggered manager.
		staggeredLayout = mapRecyclerView.getStaggeredLayoutManager();
		// When the preference is missing, the staggered grid is used.
		Boolean pref = prefs.getBoolean("pref_list_view_style", true);
		setListStyle(pref);

		// Opened here as well as in onAttach, before the first load binds rows that look up
		// favourites.
		favoritesStore.open();
		// First load for the saved level. Its onPreExecute also reports the level to the host.
		new FolderLoadTask().execute();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		if (favoritesStore != null) {
			try {
				// Any error while closing is swallowed.
				favoritesStore.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lists the hall levels and marks as selected the row whose level equals the fragment's
	 * hallLevel. Tapping a row switches the level and redraws all rows, so only the new row stays
	 * selected.
	 */
	private class TownHallAdapter extends RecyclerView.Adapter {

		public class TownHallHolder extends RecyclerView.ViewHolder {

			public ImageView icon;
			public TextView name;

			public TownHallHolder(View view) {
				super(view);
				icon = view.findViewById(R.id.iv_town_hall_icon);
				name = view.findViewById(R.id.tv_town_hall_name);
			}
		}

		private List<HallLevel> townHalls;
		Context context;

		public TownHallAdapter(Context context, List<HallLevel> halls) {
			this.context = context;
			townHalls = halls;
		}

		@Override
		public int getItemCount() {
			return townHalls.size();
		}

		public TownHallHolder createHolder(ViewGroup parent, int viewType) {
			View viewItem = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_town_hall, parent, false);
			return new TownHallHolder(viewItem);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final TownHallHolder townHallHolder = (TownHallHolder) holder;
			bindHolder(townHallHolder, position);
		}

		public void bindHolder(final TownHallHolder holder, final int position) {
			final HallLevel level = townHalls.get(position);
			holder.name.setText(level.getTitle());
			holder.icon.setImageResource(level.getDrawableRes());
			if (hallLevel == level.getLevel()) {
				holder.itemView.setSelected(true);
			} else {
				holder.itemView.setSelected(false);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An open sheet is hidden before the level changes.
					if (materialSheet.isSheetVisible())
						materialSheet.hideSheet();
					// hallLevel is updated before the redraw so the rebind selects the new row.
					// setHallLevel then saves the level and reloads.
					hallLevel = level.getLevel();
					townHallAdapter.notifyDataSetChanged();
					setHallLevel(hallLevel);
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

	}

	/**
	 * View type 0 is a map file, shown with its thumbnail and favourite state. Types 1 and 2 are
	 * native ad objects, whose holders are created here but not bound.
	 */
	class MapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final List<Object> entries;
		private final Picasso picasso;

		private MapAdapter(List<Object> entries) {
			this.entries = entries;
			this.picasso = PicassoProvider.get();
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			int itemViewType = getItemViewType(position);
			if (itemViewType != 0) {
				return;
			}

			final MapHolder mapHolder = (MapHolder) holder;
			// Every entry that is not one of the two ad classes is handled as a FileMetadata file.
			final FileMetadata metadata = (FileMetadata) entries.get(position);

			picasso.load(DropboxThumbnailHandler.thumbnailUri(metadata))
					.placeholder(R.drawable.placeholder)
					.error(R.drawable.placeholder).into(mapHolder.thumb);

			// Favourites are keyed by the lowercased Dropbox path, and -1 means the file is not a
			// favourite. The id is stored as the row's tag so the icon's click handler knows which
			// database row to remove.
			int favorite = favoritesStore.findFavoriteId(metadata
					.getPathLower());
			if (favorite != -1) {
				mapHolder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
				mapHolder.itemView.setTag(favorite);
			} else {
				mapHolder.favoriteIcon
						.setImageResource(R.drawable.ic_favorite_border);
				mapHolder.itemView.setTag(-1);
			}

			mapHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int favoriteId = (int) mapHolder.itemView.getTag();
					Log.i(TAG, "ivFavorite on Click: "
							+ favoriteId);

					// Acts as a toggle. A stored id is deleted; otherwise a new row is inserted
					// and its row id becomes the tag.
					if (favoriteId != -1) {
						favoritesStore.removeFavoriteById(favoriteId);
						mapHolder.itemView.setTag(-1);
						mapHolder.favoriteIcon
								.setImageResource(R.drawable.ic_favorite_border);
					} else {
						Long newRowId = favoritesStore.insertFavorite("",
								metadata.getPathLower());
						mapHolder.itemView.setTag(newRowId.intValue());
						mapHolder.favoriteIcon
								.setImageResource(R.drawable.ic_favorite);
					}
					// Rebinding every row refreshes all favourite icons from the database.
					mapAdapter.notifyDataSetChanged();
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i(TAG, "Clicked");
					// Opens ViewMapFragment as a dialog for the tapped file's path. This needs the
					// context to be a FragmentActivity.
					FragmentTransaction transaction = ((FragmentActivity) getContext())
							.getSupportFragmentManager().beginTransaction();
					ViewMapFragment fmItemDetail = ViewMapFragment
							.newInstance(metadata.getPathLower());
					fmItemDetail.show(transaction, fmItemDetail.getTag());
				}
			});
		}

		@Override
		public int getItemViewType(int position) {
			Object recyclerViewItem = entries.get(position);
			if (recyclerViewItem instanceof NativeAppInstallAd) {
				return 1;
			} else if (recyclerViewItem instanceof NativeContentAd) {
				return 2;
			}
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
			View view;
			switch (viewType) {
				case 1:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.ad_app_install, parent, false);
					return new AppInstallAdHolder(view);
				case 2:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.ad_content, parent, false);
					return new ContentAdHolder(view);
				default:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.list_item_map, parent, false);
					return new MapHolder(view);
			}
		}

		private class MapHolder extends RecyclerView.ViewHolder {
			private ImageView thumb;
			private ImageView favoriteIcon;
			private final Context context;

			private MapHolder(View itemView) {
				super(itemView);
				this.context = itemView.getContext();
				this.thumb = itemView.findViewById(R.id.iv_li_thumb);
				this.favoriteIcon = itemView.findViewById(R.id.iv_li_favorite);
			}
		}
	}

	/**
	 * Fetches every page of the folder listing on a background thread, then puts it in mapEntries
	 * and refreshes the views on the main thread. A load that a newer one replaced shows nothing.
	 */
	class FolderLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Pages collected by this task alone. They are copied into mapEntries only later, on the
		 * main thread.
		 */
		private final List<Metadata> loaded = new ArrayList<>();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ListFolderResult result = dropboxClient.files().listFolder(
						"/" + buildFolder);

				// Each call returns one page. The cursor fetches the next page until hasMore is
				// false.
				while (true) {
					loaded.addAll(result.getEntries());

					if (!result.getHasMore()) {
						break;
					}

					result = dropboxClient.files().listFolderContinue(
							result.getCursor());
				}
				// Entries appear in the reverse of the order the listing returned them. For
				// example, pages [a, b] then [c] are shown as c, b, a.
				Collections.reverse(loaded);
			} catch (DbxException dbxException) {
				// A failed listing keeps no partial pages, so the empty layout shows.
				loaded.clear();
				dbxException.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Claimed on the main thread before the background work runs. A task started later
			// overwrites this, and this task's result is then dropped.
			loadTask = this;
			// The host is told the level each time a load starts, including retries from the empty
			// layout.
			listener.onHallChanged(hallLevel);
			emptyLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (loadTask != this)
				return;
			mapEntries.clear();
			mapEntries.addAll(loaded);
			// An empty folder and a failed listing both arrive here with no entries and show the
			// empty layout, which the user can tap to retry.
			if (mapEntries.size() == 0)
				emptyLayout.setVisibility(View.VISIBLE);
			else
				emptyLayout.setVisibility(View.GONE);
			mapAdapter.notifyDataSetChanged();
			progressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Implemented by the host activity. It receives the level number whenever a folder load
	 * begins.
	 */
	public interface OnHallChangedListener {
		void onHallChanged(int hallNumber);
	}
}

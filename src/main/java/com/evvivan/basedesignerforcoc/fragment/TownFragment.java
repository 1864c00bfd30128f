/*
 * Hosts four category pages in a tabbed ViewPager and, behind a floating button, a sheet listing
 * town hall levels. onCreateView reads the saved level, creates one SlidePageFragment per category
 * with custom tab views, fills the level list from HallLevelCatalog and reports the level to the
 * host activity. Picking a level saves it to shared preferences, tells the listener and asks each
 * page to reload. refreshPages and setListStyle forward to the same pages. Pages are reached
 * through TownPagerAdapter, which records each page's fragment tag as the pager instantiates it
 * and looks the fragment up by that tag later.
 */
package com.evvivan.basedesignerforcoc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.control.Fab;
import com.evvivan.basedesignerforcoc.model.HallLevel;
import com.evvivan.basedesignerforcoc.model.HallLevelCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnTownHallChangedListener} interface
 * to handle interaction events.
 * Use the {@link TownFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TownFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    private String param;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; setTownHallLevel and
     * onCreateView call it directly, so they expect the fragment to be attached to an implementing
     * activity.
     */
    private OnTownHallChangedListener listener;

    ViewPager viewPager;
    TownPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    private RecyclerView recyclerView;
    List<HallLevel> townHalls;
    TownHallAdapter listAdapter;
    /**
     * Selected level; TownHallAdapter marks the row whose level equals it as selected.
     */
    int townHallLevel = -1;
    SharedPreferences preferences;

    private MaterialSheetFab sheetFab;

    private HallLevelCatalog repository;
    /**
     * The same list object is given to listAdapter. The field lives as long as the fragment
     * instance, so a recreated view finds it already filled.
     */
    List<HallLevel> cachedTownHalls = new ArrayList<>();

    public TownFragment() {
        // Required empty public constructor
    }

    public static TownFragment newInstance(String param) {
        TownFragment fragment = new TownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The level is saved with commit, which writes synchronously before the pages are touched. A
     * page the pager has not created yet reads this preference in its own onCreateView, so it
     * still starts with the new level.
     */
    private void setTownHallLevel(int level) {
        townHallLevel = level;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("town_hall_level", townHallLevel);
        editor.commit();
        listener.onLevelChanged(townHallLevel);
        // getFragmentAt gives null for a position the pager has not instantiated; the call on it
        // throws, the exception is printed, and the positions after it in this block are not
        // reached.
        try {
            ((SlidePageFragment) pagerAdapter.getFragmentAt(0)).loadLevel(townHallLevel);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(1)).loadLevel(townHallLevel);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(2)).loadLevel(townHallLevel);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(3)).loadLevel(townHallLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * favoriteId is not read; each page rebinds so favorite icons reflect the database.
     */
    public void refreshPages(int favoriteId) {
        try {
            ((SlidePageFragment) pagerAdapter.getFragmentAt(0)).refresh();
            ((SlidePageFragment) pagerAdapter.getFragmentAt(1)).refresh();
            ((SlidePageFragment) pagerAdapter.getFragmentAt(2)).refresh();
            ((SlidePageFragment) pagerAdapter.getFragmentAt(3)).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the grid or list choice to pages 0 to 3, with the same null handling as
     * setTownHallLevel.
     */
    public void setListStyle(Boolean smallMap) {
        try {
            ((SlidePageFragment) pagerAdapter.getFragmentAt(0)).setListStyle(smallMap);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(1)).setListStyle(smallMap);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(2)).setListStyle(smallMap);
            ((SlidePageFragment) pagerAdapter.getFragmentAt(3)).setListStyle(smallMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the context is not an Activity, this stays null; casting null succeeds, so the
        // listener is then null rather than raising ClassCastException.
        Activity attachedActivity = null;
        if (context instanceof Activity) {
            attachedActivity = (Activity)context;
        }
        try {
            listener = (OnTownHallChangedListener)attachedActivity;
        } catch (ClassCastException e) {
            Log.e("TownFragment", attachedActivity.toString() +
                    " must implement OnTownHallChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_town, container, false);

        viewPager = view.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one; with four pages, those further away may
        // not be instantiated, so getFragmentAt can return null for them.
        viewPager.setOffscreenPageLimit(1);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same key and default as SlidePageFragment, so both start from the same level.
        townHallLevel = preferences.getInt("town_hall_level", 9);

        pagerAdapter = new TownPagerAdapter(getChildFragmentManager());

        // Add Tabs
        tabLayout = view.findViewById(R.id.tabs);

        // Each entry carries the current level, a 0 second argument and a category title. This
        // order fixes tab positions 0 to 3 and must match the order of tabIcons.
        townHalls = new ArrayList<>();
        townHalls.add(new HallLevel(townHallLevel, 0, getResources().getString(R.string.farming)));
        townHalls.add(new HallLevel(townHallLevel, 0, getResources().getString(R.string.hybrid)));
        townHalls.add(new HallLevel(townHallLevel, 0, getResources().getString(R.string.trophy)));
        townHalls.add(new HallLevel(townHallLevel, 0, getResources().getString(R.string.war)));

        for (HallLevel hall:townHalls) {
            // Only the title and level go into each page's arguments; the page reads the level
            // again from preferences when its view is created.
            pagerAdapter.addFragment(SlidePageFragment.newInstance(hall), hall.getTitle());
        }

        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per page from getPageTitle; the loop below then
        // replaces each tab's content with a custom view holding the title and an icon.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }

        // The button opens a sheet that holds the level list; a row click hides the sheet again.
        Fab fab = view.findViewById(R.id.fab_2);
        View sheetView = view.findViewById(R.id.fab_sheet_2);
        View overlay = view.findViewById(R.id.overlay_2);
        int sheetColor = getResources().getColor(R.color.colorBackgroundCard);
        int fabColor = getResources().getColor(R.color.colorAccent);

        // Create material sheet FAB
        sheetFab = new MaterialSheetFab(fab, sheetView, overlay, sheetColor, fabColor);

        repository = new HallLevelCatalog(getContext());

        recyclerView = view.findViewById(R.id.rv_town_hall_list_2);
        // The adapter keeps the list reference, so entries added below appear when the list is
        // first laid out.
        listAdapter = new TownHallAdapter(getContext(), cachedTownHalls);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(listAdapter);

        if (cachedTownHalls == null) {
            cachedTownHalls = new ArrayList<>();
        }
        // Filled once per fragment instance, so recreating the view does not add the catalog's
        // levels a second time.
        if (cachedTownHalls.size() == 0) {
            cachedTownHalls.addAll(repository.getTownHallLevels());
        }

        // Reports the stored level to the host every time the view is created, not only when it
        // changes.
        listener.onLevelChanged(townHallLevel);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.test_device_id_1))
                .addTestDevice(getString(R.string.test_device_id_2))
                .build();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity to be told when the selected
     * town hall level changes.
     */
    public interface OnTownHallChangedListener {
        void onLevelChanged(int level);
    }

    /**
     * Pages stay in insertion order. FragmentPagerAdapter calls getItem only when no fragment is
     * already registered under its own tag, so instantiateItem records the tag of whichever
     * fragment is actually in place.
     */
    class TownPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        List<String> titles = new ArrayList<>();
        /**
         * Indexed by tab position; with four icons, a fifth page would make createTabView throw
         * ArrayIndexOutOfBoundsException.
         */
        private int[] tabIcons = {
                R.drawable.ic_tab_farming_selector,
                R.drawable.ic_tab_hybrid_selector,
                R.drawable.ic_tab_trophy_selector,
                R.drawable.ic_tab_war_selector
        };
        FragmentManager fragmentManager;
        private HashMap<Integer, String> fragmentTags;

        public TownPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
            fragmentTags = new HashMap<Integer, String>();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                // record the fragment tag here.
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                // Replaces any earlier tag for the position, so lookups always use the fragment
                // most recently placed there.
                fragmentTags.put(position, tag);
            }
            return obj;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Gives null until instantiateItem has run for the position, and otherwise whatever the
         * fragment manager currently holds under the recorded tag.
         */
        public Fragment getFragmentAt(int position) {
            String tag = fragmentTags.get(position);
            if (tag == null)
                return null;
            return fragmentManager.findFragmentByTag(tag);
        }

        public View createTabView(final int position) {
            // Inflated without a parent, because TabLayout attaches the view itself.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, null);
            TextView tv = tab.findViewById(R.id.tab_title);
            tv.setText(titles.get(position));
            ImageView img = tab.findViewById(R.id.tab_icon);
            img.setImageResource(tabIcons[position]);
            return tab;
        }
    }

    /**
     * Lists the town hall levels in the sheet; the row matching townHallLevel shows as selected,
     * and tapping a row switches the level.
     */
    private class TownHallAdapter extends
            RecyclerView.Adapter<TownHallAdapter.TownHallViewHolder> {
        Context context;
        private List<HallLevel> townHalls;

        public TownHallAdapter(Context context, List<HallLevel> townHalls) {
            this.context = context;
            this.townHalls = townHalls;
        }

        @Override
        public int getItemCount() {
            return townHalls.size();
        }

        @Override
        public TownHallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_town_hall, parent, false);
            return new TownHallViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TownHallViewHolder holder, int position) {
            bindTownHall(holder, position);
        }

        public void bindTownHall(TownHallViewHolder holder, int position) {
            final HallLevel townHall = townHalls.get(position);
            holder.nameText.setText(townHall.getTitle());
            holder.icon.setImageResource(townHall.getDrawableRes());
            // Selection depends only on the level number, so exactly the rows with the current
            // level are highlighted.
            holder.itemView.setSelected(townHallLevel == townHall.getLevel());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sheet is closed before the pages start reloading.
                    if (sheetFab.isSheetVisible()) {
                        sheetFab.hideSheet();
                    }
                    townHallLevel = townHall.getLevel();
                    setTownHallLevel(townHallLevel);
                    // Rebinds every row so the selection moves from the old level to the new one.
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        public class TownHallViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView nameText;

            public TownHallViewHolder(View view) {
                super(view);
                icon = view
                        .findViewById(R.id.iv_town_hall_icon);
                nameText = view
                        .findViewById(R.id.tv_town_hall_name);
            }
        }
    }
}

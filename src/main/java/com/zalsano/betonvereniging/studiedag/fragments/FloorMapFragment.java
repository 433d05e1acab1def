/*
 * Lets the user pick a floor and shows its plan with the locations outlined from their image-map
 * shapes. loadFloors reads the mark colour, the tags per location and the floors. It fills the
 * spinner and shows the floor of the first booth, or else the first floor. showFloor reads that
 * floor's shapes and the locations to fill, drops the shapes the tag filter excludes and hands
 * everything to FloorView. FloorView draws the plan and, when taps are on, turns a tap into plan
 * pixels and calls openLocation for the shape under it. floorIds, locationTags, selectedTags and
 * markColor are shared by these steps, so loadFloors must run before a floor or the filter can be
 * shown.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationMapShape;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.LocationFilterDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SelectTagsForFloorsDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The floor map: a floor chosen from the floors with a title, its plan image and the locations
 * drawn on it from their image-map shapes. Marked locations (the booths asked for, or with
 * markFacilities the locations of facilities) are filled; with openItemsOnTap a tap on a location
 * lists what is there (sessions, exhibitors, novelties, sponsors, facilities) in a
 * LocationFilterDialog. The tag filter keeps only the locations whose items carry a chosen tag.
 */
public class FloorMapFragment extends BaseFragment {

    /**
     * When set, the locations of all facilities are filled, and the tags come from facilities
     * only.
     */
    private boolean markFacilities;
    private boolean openItemsOnTap;
    /**
     * Never null. Both setBooths and the default give an empty list when there are no booths.
     */
    private ArrayList<Integer> booths = new ArrayList<>();

    private Spinner floorsView;
    private FloorView floorView;
    private TextView emptyView;
    /**
     * Runs in step with the spinner's titles: spinner position i shows floor floorIds.get(i).
     */
    private final List<Integer> floorIds = new ArrayList<>();
    /**
     * Read in loadFloors. FloorView.setFloor uses it for both outline and fill.
     */
    private int markColor;
    /**
     * The tags of the items at each location; the filter's chosen tags, null for all locations.
     */
    private final Map<Integer, Set<Integer>> locationTags = new HashMap<>();
    /**
     * Null means no filter, so every shape is drawn.
     */
    private HashSet<Integer> selectedTags;

    /**
     * Call before the fragment is shown.
     */
    public FloorMapFragment setData(boolean markFacilities, boolean openItemsOnTap) {
        this.markFacilities = markFacilities;
        this.openItemsOnTap = openItemsOnTap;
        return this;
    }

    /**
     * The locations to mark; the map opens on the floor of the first one.
     */
    public FloorMapFragment setBooths(ArrayList<Integer> booths) {
        // Null becomes an empty list, so booths.isEmpty and new HashSet(booths) never see null.
        this.booths = booths != null ? booths : new ArrayList<Integer>();
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            markFacilities = savedInstanceState.getBoolean("mark_facilities");
            openItemsOnTap = savedInstanceState.getBoolean("open_items");
            booths = savedInstanceState.getIntegerArrayList("booths");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mark_facilities", markFacilities);
        outState.putBoolean("open_items", openItemsOnTap);
        outState.putIntegerArrayList("booths", booths);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activities_floor_map, container, false);
        floorsView = (Spinner) v.findViewById(R.id.floor_map_floors);
        emptyView = (TextView) v.findViewById(R.id.floor_map_empty);
        // The floor view is built in code and fills the whole container.
        floorView = new FloorView(getActivity());
        ((FrameLayout) v.findViewById(R.id.floor_map_container)).addView(floorView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFloors();
    }

    /**
     * Reloads the floors and the shown floor after the data changed.
     */
    public void onPerformDiffUpdatedResult() {
        // Before onCreateView there are no views to fill, so the reload is skipped.
        if (floorsView != null) {
            loadFloors();
        }
    }

    private void loadFloors() {
        List<String> titles = new ArrayList<>();
        floorIds.clear();
        int selected = 0;
        SQLiteDataHelper dbHelper = getHelperInternal();
        Cursor cursor = null;
        try {
            markColor = LFUtils.getInteractiveColor(dbHelper);
            // The floor of the first booth is chosen, or -1 when there are no booths. For floors
            // with ids 4, 7, 9 in cursor order and the first booth on floor 7, selected becomes 1.
            int boothFloor = booths.isEmpty() ? -1 : dbHelper.getPreparedQueries().getFloorIdByLocation(booths.get(0));
            // The tags are read with the same helper, before the floors, so that hasTags and the
            // filter see them at once.
            loadLocationTags(dbHelper);
            // Column 0 is the floor id and column 1 its localised title, read by index below.
            cursor = dbHelper.getPreparedQueries().getFloors(Global.currentLanguage, -1, "L._id AS _id", "localizedFloorTitle");
            while (cursor.moveToNext()) {
                int floorId = cursor.getInt(0);
                if (floorId == boothFloor) {
                    selected = floorIds.size();
                }
                floorIds.add(floorId);
                titles.add(cursor.getString(1));
            }
        } finally {
            // The cursor and the helper are released even when a query throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // The empty text shows only when there is no floor. The spinner shows only when there is
        // something to choose.
        emptyView.setVisibility(floorIds.isEmpty() ? View.VISIBLE : View.GONE);
        floorsView.setVisibility(floorIds.size() > 1 ? View.VISIBLE : View.GONE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        floorsView.setAdapter(adapter);
        floorsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFloor(floorIds.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The floor is also shown directly, not only through the spinner's selection callback.
        if (!floorIds.isEmpty()) {
            floorsView.setSelection(selected);
            showFloor(floorIds.get(selected));
        }
    }

    /**
     * Loads the floor's plan and shapes, and the set of locations to fill.
     */
    private void showFloor(int floorId) {
        // Starts as a copy of the booths, so adding facilities does not change the booths list.
        // Ids on other floors do no harm, because only this floor's shapes are drawn.
        Set<Integer> marked = new HashSet<>(booths);
        List<LocationMapShape> shapes;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            shapes = dbHelper.getLocationMapShapeDAO().queryForEq("floor", floorId);
            if (markFacilities) {
                for (FacilityModel facility : dbHelper.getFacilitiesDao().queryForAll()) {
                    // Facilities without a location (0 or below) are not marked.
                    if (facility.getLocation() > 0) {
                        marked.add(facility.getLocation());
                    }
                }
            }
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // With a filter, a shape stays only when its location carries at least one chosen tag.
        // With chosen tags {5}, tags {3,5} stay, while {3} or no tags at all remove the shape.
        if (selectedTags != null) {
            for (Iterator<LocationMapShape> it = shapes.iterator(); it.hasNext(); ) {
                Set<Integer> tags = locationTags.get(it.next().getLocationId());
                if (tags == null || Collections.disjoint(tags, selectedTags)) {
                    it.remove();
                }
            }
        }
        File image = ImageUtils.getImageFileForFloor(floorId);
        // A missing plan file, or one BitmapFactory cannot decode, gives a null bitmap.
        Bitmap bitmap = image.exists() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
        floorView.setFloor(bitmap, shapes, marked);
    }

    /**
     * The tags of the items at each location: of the facilities on the facilities' map, and on the
     * floor map also of the sessions, exhibitors, novelties and sponsors that openLocation lists.
     */
    private void loadLocationTags(SQLiteDataHelper dbHelper) {
        // Rebuilt on every loadFloors, so tags from old data do not remain.
        locationTags.clear();
        for (FacilityModel facility : dbHelper.getFacilitiesDao().queryForAll()) {
            // Facility ids go with type 29, program ids with type 1, and the three types below
            // with exhibitors (2), novelties (13) and sponsors (6), as openLocation maps them.
            addLocationTags(dbHelper, facility.getLocation(), 29, facility.getId());
        }
        // The facilities' map stops here, so its filter only offers facility tags.
        if (markFacilities) {
            return;
        }
        for (ProgramModel program : dbHelper.getProgramsDAO().queryForAll()) {
            // Only visible programs count, the same ones openLocation lists.
            if (program.isVisible()) {
                addLocationTags(dbHelper, program.getLocation(), 1, program.getId());
            }
        }
        for (int actionType : new int[]{2, 13, 6}) {
            Cursor cursor = dbHelper.getPreparedQueries().getItemLocations(true, actionType, Global.currentLanguage, -1, -1,
                    false, false, "I._id AS _id", "L._id AS location_id");
            try {
                // Column 0 is the item id and column 1 its location id.
                while (cursor.moveToNext()) {
                    addLocationTags(dbHelper, cursor.getInt(1), actionType, cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void addLocationTags(SQLiteDataHelper dbHelper, int locationId, int actionType, int itemId) {
        HashSet<Integer> tags = dbHelper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, itemId, actionType, true, -1, false);
        // Items without tags (null) or without a location (0 or below) add nothing.
        if (tags != null && locationId > 0) {
            if (!locationTags.containsKey(locationId)) {
                locationTags.put(locationId, new HashSet<Integer>());
            }
            locationTags.get(locationId).addAll(tags);
        }
    }

    /**
     * True when items on the map carry tags, so that the tag filter has something to offer.
     */
    public boolean hasTags() {
        return !locationTags.isEmpty();
    }

    /**
     * Offers the tags of the items on the map, titled for the floor map (3) or for the facilities
     * (29). A choice keeps the locations whose items carry a chosen tag; "cancel all" and a choice
     * of none show all of them again.
     */
    public void showTagsFilter() {
        // The union of all locations' tags is what the dialog offers.
        HashSet<Integer> tagsIds = new HashSet<>();
        for (Set<Integer> tags : locationTags.values()) {
            tagsIds.addAll(tags);
        }
        new SelectTagsForFloorsDialog(getActivity(), R.style.SelectTagsDialog, markFacilities ? 29 : 3, tagsIds, selectedTags,
                new SelectTagsForFloorsDialog.SelectListener() {
                    @Override
                    public void selected(HashSet<Integer> selectedTagsIds) {
                        // An empty choice counts the same as no choice and removes the filter.
                        selectedTags = selectedTagsIds == null || selectedTagsIds.isEmpty() ? null : selectedTagsIds;
                        // The current floor is drawn again with the new filter. With no floors
                        // there is no spinner position to read.
                        if (!floorIds.isEmpty()) {
                            showFloor(floorIds.get(floorsView.getSelectedItemPosition()));
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                }, true);
    }

    /**
     * Everything placed at the location: sessions and facilities by their location, exhibitors,
     * novelties and sponsors by their location relations.
     */
    private void openLocation(int locationId) {
        List<BaseLocalizableModel> items = new ArrayList<>();
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Only visible programs at this location are listed.
            for (ProgramModel program : dbHelper.getProgramsDAO().queryForEq(ProgramModel.LOCATION_COLUMN, locationId)) {
                if (program.isVisible()) {
                    items.add(program);
                }
            }
            // Each query returns all item-location rows of one type. Rows at other locations are
            // skipped, and the model is read by the item id in column 0.
            for (int actionType : new int[]{2, 13, 6}) {
                Cursor cursor = dbHelper.getPreparedQueries().getItemLocations(true, actionType, Global.currentLanguage, -1, -1,
                        false, false, "I._id AS _id", "L._id AS location_id");
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(1) != locationId) {
                            continue;
                        }
                        BaseLocalizableModel model = actionType == 2 ? dbHelper.getExhibitorsDAO().queryForId(cursor.getInt(0))
                                : actionType == 13 ? dbHelper.getNoveltiesDAO().queryForId(cursor.getInt(0))
                                : dbHelper.getSponsorsDAO().queryForId(cursor.getInt(0));
                        // A model that items already contains, by its equals, is not added a
                        // second time.
                        if (model != null && !items.contains(model)) {
                            items.add(model);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            for (FacilityModel facility : dbHelper.getFacilitiesDao().queryForEq(FacilityModel.LOCATION_COLUMN, locationId)) {
                items.add(facility);
            }
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // A location with nothing placed at it opens no dialog.
        if (!items.isEmpty()) {
            LocationFilterDialog dialog = new LocationFilterDialog();
            dialog.setList(items);
            dialog.show(getChildFragmentManager(), "LOCATION_FILTER_DIALOG");
        }
    }

    /**
     * The floor plan, fitted to the view, with the shapes of its locations drawn over it. Shape
     * coordinates are in plan pixels, as in an HTML image map: rect x1,y1,x2,y2; circle x,y,r;
     * poly x1,y1,x2,y2,...
     */
    private class FloorView extends ImageView {
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Runs in step with pathLocations: path i outlines location pathLocations.get(i).
         */
        private final List<Path> paths = new ArrayList<>();
        private final List<Integer> pathLocations = new ArrayList<>();
        private Set<Integer> marked = new HashSet<>();

        FloorView(Context context) {
            super(context);
            // FIT_CENTER makes the image matrix map plan pixels to view pixels. onDraw and
            // onTouchEvent rely on that matrix.
            setScaleType(ScaleType.FIT_CENTER);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LFUtils.getPixelsFromDp(context, 1));
            fillPaint.setStyle(Paint.Style.FILL);
        }

        void setFloor(Bitmap bitmap, List<LocationMapShape> shapes, Set<Integer> marked) {
            setImageBitmap(bitmap);
            // The set is kept as given and only read in onDraw.
            this.marked = marked;
            paths.clear();
            pathLocations.clear();
            // A shape whose coordinates cannot be read is dropped together with its location, so
            // both lists stay aligned.
            for (LocationMapShape shape : shapes) {
                Path path = toPath(shape.getShape(), shape.getCoords());
                if (path != null) {
                    paths.add(path);
                    pathLocations.add(shape.getLocationId());
                }
            }
            strokePaint.setColor(markColor);
            // The fill is the mark colour at alpha 110 of 255, so the plan stays visible under it.
            // The outline uses the full colour.
            fillPaint.setColor(Color.argb(110, Color.red(markColor), Color.green(markColor), Color.blue(markColor)));
            invalidate();
        }

        private Path toPath(String shape, String coords) {
            // For example, "10,20,110,60" gives the values 10, 20, 110, 60. A part that is not a
            // number drops the whole shape.
            String[] parts = coords.split(",");
            float[] values = new float[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Float.parseFloat(parts[i]);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            Path path = new Path();
            // "circle" and "circ" make a circle, and "poly" and "polygon" a polygon. Any other
            // name, including null, is treated as a rect.
            if ("circle".equals(shape) || "circ".equals(shape)) {
                if (values.length < 3) return null;
                path.addCircle(values[0], values[1], values[2], Path.Direction.CW);
            } else if ("poly".equals(shape) || "polygon".equals(shape)) {
                if (values.length < 6) return null;
                path.moveTo(values[0], values[1]);
                // With an odd count the last value is ignored. Seven values give three points, and
                // the seventh value is unused.
                for (int i = 2; i + 1 < values.length; i += 2) {
                    path.lineTo(values[i], values[i + 1]);
                }
                path.close();
            } else {
                if (values.length < 4) return null;
                // min and max allow the two corners to be given in either order.
                path.addRect(Math.min(values[0], values[2]), Math.min(values[1], values[3]),
                        Math.max(values[0], values[2]), Math.max(values[1], values[3]), Path.Direction.CW);
            }
            return path;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                return;
            }
            canvas.save();
            // The paths are in plan pixels. Concatenating the image matrix scales and moves them
            // with the plan.
            canvas.concat(getImageMatrix());
            for (int i = 0; i < paths.size(); i++) {
                // Marked locations are filled, and every location gets an outline.
                if (marked.contains(pathLocations.get(i))) {
                    canvas.drawPath(paths.get(i), fillPaint);
                }
                canvas.drawPath(paths.get(i), strokePaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With taps off, or before a plan is set, the view acts as a plain ImageView.
            if (!openItemsOnTap || getDrawable() == null) {
                return super.onTouchEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Taking the DOWN event is what makes the view receive the UP that follows.
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The tap is taken back into plan pixels to find the shape under it.
                Matrix inverse = new Matrix();
                getImageMatrix().invert(inverse);
                float[] point = {event.getX(), event.getY()};
                inverse.mapPoints(point);
                for (int i = 0; i < paths.size(); i++) {
                    RectF bounds = new RectF();
                    paths.get(i).computeBounds(bounds, true);
                    Region region = new Region();
                    // The clip region is the path's bounds rounded outward, so the whole shape
                    // fits inside it.
                    region.setPath(paths.get(i), new Region((int) bounds.left, (int) bounds.top,
                            (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
                    // When shapes overlap, the first one in the list takes the tap.
                    if (region.contains((int) point[0], (int) point[1])) {
                        openLocation(pathLocations.get(i));
                        return true;
                    }
                }
            }
            return super.onTouchEvent(event);
        }
    }
}

/*
 * Builds a drawing toolbar: it inflates its layout, wires the tool, color, stroke and alpha
 * buttons, and forwards choices to a DrawView held through a weak reference from setDrawRef. Tool
 * choices go through setCurrentTool, which records the last mark per category, updates icons and
 * highlights, closes popups and can reset the DrawView's tool. The DrawView reports selected marks
 * back through onMarkSelected so the toolbar mirrors their style. getState and putState save and
 * replay the selection by view id or tag, and the toolbar's open or closed state persists in
 * SharedPreferences.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnMarkSelectedListener;
import com.norlalor.mobilelibrary.util.TrackerHelper;
import com.norlalor.mobilelibrary.util.markup.ArrowMark;
import com.norlalor.mobilelibrary.util.markup.CloudMark;
import com.norlalor.mobilelibrary.util.markup.DoubleArrowMark;
import com.norlalor.mobilelibrary.util.markup.EllipseMark;
import com.norlalor.mobilelibrary.util.markup.FreehandMark;
import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.util.markup.GenericMarkColor;
import com.norlalor.mobilelibrary.util.markup.HighlighterMark;
import com.norlalor.mobilelibrary.util.markup.LineMark;
import com.norlalor.mobilelibrary.util.markup.PinMark;
import com.norlalor.mobilelibrary.util.markup.RectangleMark;
import com.norlalor.mobilelibrary.util.markup.SelectionMark;
import com.norlalor.mobilelibrary.util.markup.TextMark;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MarkupTools extends LinearLayout implements OnMarkSelectedListener
{
    /**
     * Selectors passed to toggleList; each one picks a popup view id there and, except COLOR_LIST,
     * reselects that category's last mark.
     */
    private final int LINE_LIST = 0;
    private final int SHAPE_LIST = 1;
    private final int OTHER_LIST = 2;
    private final int COLOR_LIST = 3;
    private final int MOVE_LIST = 4;
    /**
     * SharedPreferences file that holds the "toolsClosed" flag, read in init and written by
     * savePrefs.
     */
    private final static String PREFS_NAME = "preferences";

    /**
     * Category button currently highlighted with tool_button_selected; null means no category is
     * highlighted, which getState saves as the move button.
     */
    private ImageView selectedTool;
    /**
     * Button marked selected in each popup; their tags are what getState saves and putState looks
     * up with findViewWithTag.
     */
    private ImageView selectedColor;
    private ImageView selectedStroke;
    private ImageView selectedAlpha;
    /**
     * Item button inside a popup shown with black_roundbutton; it starts as moveTool until the
     * first setSelected call moves the highlight.
     */
    private ImageView selectedList;

    /**
     * Weak so the toolbar does not keep the DrawView alive; every method that touches the DrawView
     * checks both the reference and its referent, so before setDrawRef those parts do nothing.
     */
    private WeakReference<DrawView> drawRef;

    /**
     * Last mark chosen in each category, reselected when its category button is pressed;
     * lastMoveMark null stands for the hand tool.
     */
    private GenericMark lastLineMark;
    private GenericMark lastShapeMark;
    private GenericMark lastOtherMark;
    private GenericMark lastMoveMark;
    /**
     * Reapplied after each setBackgroundResource in setSelected, because a background drawable can
     * replace the view's padding with its own.
     */
    private int padding;

    public MarkupTools(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MarkupTools(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Runs from both constructors, so the buttons exist and are wired before any caller can reach
     * them. The DrawView is not known yet here, so the default color, stroke and alpha are only
     * marked on the buttons, not sent anywhere.
     */
    public void init(final Context context)
    {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this LinearLayout and the
        // findViewById calls below find them.
        li.inflate(R.layout.markup_tools, this, true);

        final ImageView moveTool = (ImageView) findViewById(R.id.moveTool);
        final ImageView move = (ImageView) findViewById(R.id.move);
        final ImageView lineTool = (ImageView) findViewById(R.id.lineTool);
        final ImageView shapeTool = (ImageView) findViewById(R.id.shapeTool);
        final ImageView otherTool = (ImageView) findViewById(R.id.otherTool);
        final ImageView pinTool = (ImageView) findViewById(R.id.pinTool);
        final ImageView color = (ImageView) findViewById(R.id.color);
        final ImageView undo = (ImageView) findViewById(R.id.undo);
        final ImageView redo = (ImageView) findViewById(R.id.redo);

        final LinearLayout colorList1 = (LinearLayout) findViewById(R.id.colorList1);
        final LinearLayout colorList2 = (LinearLayout) findViewById(R.id.colorList2);
        final LinearLayout strokeList = (LinearLayout) findViewById(R.id.strokeList);
        final LinearLayout alphaList1 = (LinearLayout) findViewById(R.id.alphaList1);
        final LinearLayout alphaList2 = (LinearLayout) findViewById(R.id.alphaList2);

        // One instance per mark type; each button keeps its instance in its listener and hands
        // that same object to setCurrentTool on every click.
        ArrayList<GenericMark> markTypes = new ArrayList<GenericMark>();

        markTypes.add(new FreehandMark());
        markTypes.add(new HighlighterMark());
        markTypes.add(new LineMark());
        markTypes.add(new ArrowMark());
        markTypes.add(new DoubleArrowMark());
        markTypes.add(new RectangleMark());
        markTypes.add(new EllipseMark());
        markTypes.add(new CloudMark());
        markTypes.add(new TextMark());
        markTypes.add(new SelectionMark());
        markTypes.add(new PinMark());

        for( GenericMark markType : markTypes ){
            ImageView markView = (ImageView )findViewById(markType.getViewId());
            // Mark types whose button is not in the layout are skipped.
            if( markView != null ) {
                markView.setOnClickListener(new OnToolClickedListener( markType ));
            }
        }

        move.setOnClickListener(new OnClickListener( )
            {
                public void onClick(View v)
                {
                    setCurrentTool(null);
                }
            });

        // Defaults for when a category is opened before anything was picked: hand, freehand,
        // rectangle and cloud.
        lastMoveMark = null;
        lastLineMark = new FreehandMark();
        lastShapeMark = new RectangleMark();
        lastOtherMark = new CloudMark();

        moveTool.setBackgroundResource(R.drawable.black_roundbutton);
        selectedList = moveTool;

        // Setup color list
        final String[] markupColors = context.getResources().getStringArray(R.array.markupColors);
        // 48dp converted to pixels for the square buttons; at a density of 2.0 this gives 96.
        final int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        final int paddingMedium = (int)context.getResources().getDimension(R.dimen.padding_m);

        ImageView img;
        for (int i = 0; i < markupColors.length; i++) {

            // Final so the click listener below captures this loop's color.
            final GenericMarkColor c = new GenericMarkColor(markupColors[i]);
            // A negative background id makes the button use the mark color as its background
            img = initMarkupButton(context, size, paddingMedium, R.drawable.tool_list_button, -1, c.getColor(context), c.getString());
            // setColor deselects the previously selected button first, then the clicked one is
            // stored and marked selected.
            img.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    setColor(c);
                    selectedColor = (ImageView)v;
                    selectedColor.setSelected(true);
                }
            });
            // The first four colors fill the first row and the rest the second; with six colors
            // that is four and two.
            if (i < 4) {
                colorList1.addView(img);
            }else{
                colorList2.addView(img);
            }
            if (i == 0){
                img.setSelected(true);
                selectedColor = img;
            }
        }

        // Setup strokeWidth list
        final TypedArray strokeImgs = context.getResources().obtainTypedArray(R.array.markupStrokes);
        if (strokeImgs != null) {
            for (int i = 0; i < strokeImgs.length(); i++) {
                // getResourceId returns -1 for an entry that is not a resource; as backId that
                // takes the color branch of initMarkupButton with color 0.
                final int strokeId = strokeImgs.getResourceId(i, -1);
                // Here the stroke drawable is passed as the background and tool_list_button as the
                // image; the tag "stroke"+id lets putState find this button.
                img = initMarkupButton(context, size, 0, R.drawable.tool_list_button, strokeId, 0, "stroke" + strokeId);
                // The view id is the stroke resource id itself, so each stroke button's id equals
                // the drawable it shows.
                img.setId(strokeId);
                img.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            setStroke(strokeId);
                            selectedStroke = (ImageView) v;
                            selectedStroke.setSelected(true);
                        }
                    });
                strokeList.addView(img);

                // The third stroke starts selected.
                if (i == 2) {
                    img.setSelected(true);
                    selectedStroke = img;
                }
                // A white spacer of paddingMedium width follows every stroke button, including the
                // last.
                ImageView spacer = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paddingMedium, size);
                spacer.setLayoutParams(params);
                spacer.setBackgroundColor(Color.WHITE);
                strokeList.addView(spacer);
            }
            // The TypedArray must not be used after recycle, so this comes after the loop has read
            // every id.
            strokeImgs.recycle();
        }

        // Setup alpha list
        final TypedArray alphaImgs = context.getResources().obtainTypedArray(R.array.markupAlphas);
        if (alphaImgs != null) {
            for (int i = 0; i < alphaImgs.length(); i++) {

                final int alphaId = alphaImgs.getResourceId(i, -1);
                // For alpha the alpha drawable is the image and tool_list_button the background,
                // and the tag "alpha"+id is used by putState.
                img = initMarkupButton(context, size, paddingMedium, alphaId, R.drawable.tool_list_button, 0, "alpha" + alphaId);
                img.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
                img.setId(alphaId);
                img.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            setAlpha(alphaId);
                            selectedAlpha = (ImageView) v;
                            selectedAlpha.setSelected(true);
                            TrackerHelper.sendEvent("Drawings: Alpha Tool");
                        }
                    });

                // The first two alpha buttons go in the first row and the rest in the second.
                if (i < 2) {
                    alphaList1.addView(img);
                }else{
                    alphaList2.addView(img);
                }

                if (i == 0) {
                    img.setSelected(true);
                    selectedAlpha = img;
                }

            }
            alphaImgs.recycle();
        }

        undo.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    TrackerHelper.sendEvent("Drawings: Undo");
                    undo();
                }
            }
        );

        redo.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    TrackerHelper.sendEvent("Drawings: Redo");
                    redo();
                }
            });

        // Category buttons toggle their popup; toggleList also reselects the category's last mark,
        // so pressing a category both switches the tool and opens its list.
        moveTool.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleList(MOVE_LIST);
                    TrackerHelper.sendEvent("Drawings: Move Tool");
                }
            });

        lineTool.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleList(LINE_LIST);
                    TrackerHelper.sendEvent("Drawings: Line Tool");
                }
            });

        shapeTool.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleList(SHAPE_LIST);
                    TrackerHelper.sendEvent("Drawings: Shape Tool");
                }
            });

        otherTool.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleList(OTHER_LIST);
                    TrackerHelper.sendEvent("Drawings: Other Tool");
                }
            });

        color.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    toggleList(COLOR_LIST);
                    TrackerHelper.sendEvent("Drawings: Color Tool");
                }
            });

        pinTool.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // A new PinMark on each click, unlike the shared instances bound to buttons
                    // above.
                    setCurrentTool(new PinMark());
                    TrackerHelper.sendEvent("Drawings: Pin Tool");
                }
            });

        final ImageView open = (ImageView) findViewById(R.id.open);
        final ImageView close = (ImageView) findViewById(R.id.close);

        close.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    closeTools();
                    TrackerHelper.sendEvent("Drawings: Close Tool");
                }
            });

        open.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    openTools();
                    TrackerHelper.sendEvent("Drawings: Open Tool");
                }
            });

        // Same dimension as paddingMedium, kept in a field for setSelected.
        padding = (int)context.getResources().getDimension(R.dimen.padding_m);
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final boolean toolsClosed = preferences.getBoolean("toolsClosed", false);
        // Restores a toolbar that was closed last time; closeTools rewrites the same flag.
        if (toolsClosed )
        {
            closeTools();
        }
    }

    /**
     * Creates a square button of size pixels with right and bottom margins. A negative backId
     * paints the plain color as background; otherwise backId is a drawable resource and color is
     * ignored. The tag is what getState saves and checkAndClick looks up.
     */
    public ImageView initMarkupButton(Context context, int size, int margin, int imgId, int backId, int color, String tag)
    {
        ImageView img = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(0, 0, margin, margin);
        img.setLayoutParams(params);
        img.setTag(tag);
        if(backId < 0){
            img.setBackgroundColor(color);
        }else {
            img.setBackgroundResource(backId);
        }

        img.setImageResource(imgId);
        return img;
    }

    /**
     * Registers this toolbar as the DrawView's selection listener, so marks picked on the canvas
     * come back through onMarkSelected.
     */
    public void setDrawRef(DrawView draw)
    {
        drawRef = new WeakReference<DrawView>(draw);
        draw.setOnMarkSelectedListener(this);
    }

    /**
     * Picks a tool from the toolbar itself, so the DrawView's selection is cleared and its tool is
     * replaced.
     */
    public void setCurrentTool(GenericMark tool){
        setCurrentTool( tool, true );
    }

    /**
     * A null tool means the move (hand) tool. The last mark per category is recorded even when no
     * DrawView is reachable. Icons, lists, selection and the DrawView are updated only while the
     * weak reference still holds one. activateMaker is false when the mark came from the DrawView
     * itself, or when the shape list opens on a selection, so the selection is not cleared and the
     * DrawView's tool is not reset.
     */
    public void setCurrentTool(GenericMark tool, boolean activateMaker ){

        ImageView toolImage = null;
        ImageView toolCategory = null;

        if( tool == null ){
            lastMoveMark = null;
            toolImage = (ImageView) findViewById(R.id.move);
            toolCategory = (ImageView) findViewById(R.id.moveTool);
        }else{
            // getViewId gives the mark's button in its popup and getInternalCategoryId the
            // category button that opens that popup.
            toolImage = (ImageView) findViewById(tool.getViewId());
            toolCategory = (ImageView) findViewById( tool.getInternalCategoryId());

            //Store last selection
            int categoryId = tool.getInternalCategoryId();

            // Only a mark whose category id matches one of these four buttons is remembered; any
            // other category leaves all last marks unchanged.
            if( categoryId ==  R.id.lineTool )
                lastLineMark = tool;
            else if( categoryId == R.id.shapeTool )
                lastShapeMark = tool;
            else if( categoryId == R.id.otherTool )
                lastOtherMark = tool;
            else if( categoryId == R.id.moveTool )
                lastMoveMark = tool;
        }

        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null ) {
                if( toolImage != null ){
                    if (tool != null) {
                        // Both the item and its category button show the chosen tool's icon, so a
                        // closed popup still shows which mark is active.
                        toolImage.setImageResource(tool.getIcon());

                        if(toolCategory != null)
                            toolCategory.setImageResource(tool.getIcon());
                    }
                    else {
                        toolImage.setImageResource(R.drawable.markup_hand);
                        toolCategory.setImageResource(R.drawable.markup_hand);
                    }
                }

                // Any open popup closes once a tool is chosen.
                closeLists();

                if( activateMaker ){
                    draw.clearSelection();
                    draw.setCurrentTool(tool);
                }

                // The category button becomes selectedTool and the item button becomes
                // selectedList.
                setSelected(toolCategory, toolImage );

                // Marks reporting isMutable make the DrawView show its personal layer.
                if( tool != null && tool.isMutable() )
                    draw.showPersonalLayer();
            }
        }
    }

    /**
     * Paints the color onto the color button and the stroke list, hides the color and stroke
     * popup, passes the color on, and unmarks the old selected button. A null color or a missing
     * DrawView changes nothing.
     */
    public void setColor(GenericMarkColor c)
    {
        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null ) {
                if (c != null) {
                    ImageView color = (ImageView) findViewById(R.id.color);
                    View cs = findViewById(R.id.colorStrokeList);
                    LinearLayout strokeList = (LinearLayout) findViewById(R.id.strokeList);
                    color.setBackgroundColor(c.getColor(getContext()));
                    strokeList.setBackgroundColor(c.getColor(getContext()));
                    // GONE here, while setStroke hides the same popup with INVISIBLE, which keeps
                    // its layout space.
                    cs.setVisibility(View.GONE);

                    draw.setCurrentColor(c);

                    if (selectedColor != null) {
                        selectedColor.setSelected(false);
                    }

                }
            }
        }
    }

    /**
     * The color button shows the stroke drawable itself, so it displays the current stroke over
     * the current color background.
     */
    public void setStroke(int strokeId)
    {
        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null ) {
                ImageView color = (ImageView) findViewById(R.id.color);
                color.setImageResource(strokeId);

                View cs = findViewById(R.id.colorStrokeList);
                cs.setVisibility(View.INVISIBLE);

                draw.setCurrentStroke(strokeId);

                if (selectedStroke != null)
                {
                    selectedStroke.setSelected(false);
                }
            }
        }
    }

    /**
     * Hides the alpha popup, passes the alpha resource id to the DrawView and unmarks the old
     * alpha button.
     */
    public void setAlpha(int alphaId)
    {
        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null ) {
                final View alphaList = findViewById(R.id.shapeAlphaList);
                alphaList.setVisibility(View.GONE);
                draw.setCurrentAlpha(alphaId);
                if (selectedAlpha != null)
                    selectedAlpha.setSelected(false);
            }
        }
    }

    /**
     * Both undo and redo are left entirely to the DrawView and do nothing without one.
     */
    public void undo(){
        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null  )
                draw.undo();
        }
    }

    public void redo(){
        if( drawRef != null ) {
            DrawView draw = drawRef.get();

            if( draw != null  )
                draw.redo();
        }
    }

    /**
     * Hides every popup, including the two alpha rows inside the shape popup; toggleList shows
     * those rows again when it opens that popup.
     */
    public void closeLists()
    {
        final View lineList = findViewById(R.id.lineToolList);
        final View moveList = findViewById(R.id.moveToolList);
        final View otherList = findViewById(R.id.toolList);
        final View colorList = findViewById(R.id.colorStrokeList);
        final View alphaOuterList = findViewById(R.id.shapeAlphaList);
        final View alphaList1 = findViewById(R.id.alphaList1);
        final View alphaList2 = findViewById(R.id.alphaList2);

        moveList.setVisibility(View.GONE);
        lineList.setVisibility(View.GONE);
        otherList.setVisibility(View.GONE);
        colorList.setVisibility(View.GONE);
        alphaOuterList.setVisibility(View.GONE);
        alphaList1.setVisibility(View.GONE);
        alphaList2.setVisibility(View.GONE);
    }

    /**
     * An unknown listID leaves list null and changes nothing beyond the switch.
     */
    public void toggleList(int listID)
    {
        View list = null;

        switch(listID)
        {
            case LINE_LIST:
                list = findViewById(R.id.lineToolList);
                setCurrentTool(lastLineMark);
                break;
            case SHAPE_LIST:
                list = findViewById(R.id.shapeAlphaList);
                // A selected mark or group stays selected, so the list's alpha buttons fill it.
                DrawView draw = drawRef != null ? drawRef.get() : null;
                setCurrentTool(lastShapeMark, draw == null || draw.getSelectedMark() == null);
                break;
            case OTHER_LIST:
                list = findViewById(R.id.toolList);
                setCurrentTool(lastOtherMark);
                break;
            case COLOR_LIST:
                list = findViewById(R.id.colorStrokeList);
                break;
            case MOVE_LIST:
                list = findViewById(R.id.moveToolList);
                setCurrentTool(lastMoveMark);
                break;
        }

        if(list != null)
        {
            // Read before closeLists hides everything; a list still VISIBLE at this point stays
            // hidden, otherwise it is shown.
            final int open = list.getVisibility();
            closeLists();
            // closeLists hid the alpha rows too, so they must be shown again for the shape popup
            // to have content.
            if(list.getId() == R.id.shapeAlphaList)
            {
                final View alphaList1 = findViewById(R.id.alphaList1);
                final View alphaList2 = findViewById(R.id.alphaList2);
                alphaList1.setVisibility(View.VISIBLE);
                alphaList2.setVisibility(View.VISIBLE);
            }

            if(open == View.VISIBLE)
                list.setVisibility(View.GONE);
            else
                list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the old category highlight and old item highlight before setting new ones. A null
     * tool clears selectedTool, but a null list leaves the previous selectedList unhighlighted yet
     * still stored.
     */
    public void setSelected(ImageView tool, ImageView list)
    {
        if(selectedTool != null)
        {
            selectedTool.setBackgroundResource(R.drawable.tool_button);
            selectedTool.setPadding(padding, padding, padding, padding);
        }
        if(tool != null){
            selectedTool = tool;
            selectedTool.setBackgroundResource(R.drawable.tool_button_selected);
            selectedTool.setPadding(padding, padding, padding, padding);
        }else{
            selectedTool = null;
        }

        if(selectedList != null)
        {
            selectedList.setBackgroundResource(android.R.color.transparent);
            selectedList.setPadding(padding,padding,padding,padding);
        }

        if(list != null)
        {
            selectedList = list;
            selectedList.setBackgroundResource(R.drawable.black_roundbutton);
            selectedList.setPadding(padding,padding,padding,padding);
        }
    }

    @Override
    public void onMarkSelected(GenericMark mark)
    {
        if(mark == null)
        {
            setCurrentTool(null);
        }
        else
        {
            // False keeps the DrawView's current selection and tool; only the toolbar is updated.
            setCurrentTool(mark, false);
            // The lasso tool has no style of its own to show; its group is styled by the buttons.
            if (!(mark instanceof SelectionMark)) {
                // These calls also push the mark's color, stroke and alpha back into the DrawView
                // as its current style.
                setColor(mark.getColor());
                setStroke(mark.getStrokeId());
                setAlpha(mark.getAlpha());
            }
        }
    }

    /**
     * Binds one button to one mark instance so a click selects that mark through the normal
     * toolbar path.
     */
    private class OnToolClickedListener implements OnClickListener{

        private final GenericMark markType;

        public OnToolClickedListener( final GenericMark markType ) {
            this.markType = markType;
        }

        @Override
        public void onClick(View v) {
            setCurrentTool( markType );
        }
    }

    /**
     * Shows or hides the pin button.
     */
    public void setHasPinLinking(boolean pinLinking)
    {
        final ImageView pinTool = (ImageView) findViewById(R.id.pinTool);
        if(pinLinking)
            pinTool.setVisibility(VISIBLE);
        else
            pinTool.setVisibility(GONE);
    }

    /**
     * Retrieves the current state information of the MarkupTools object and returns it
     * as a bundle
     * @return state bundle
     */
    public Bundle getState()
    {
        // Tool and last marks are stored as view ids (ints), the popup buttons as their tags
        // (strings); checkAndClick tells them apart by that type.
        Bundle new_bundle = new Bundle();
        if (selectedTool == null) {
            // Saved as the move button so putState's click returns to the hand tool.
            new_bundle.putInt("selectedTool", R.id.move);
        } else {
            new_bundle.putInt("selectedTool",selectedTool.getId());
        }
        if (selectedStroke != null) {
            new_bundle.putString("selectedStroke", (String)selectedStroke.getTag());
        }
        if (selectedAlpha != null) {
            new_bundle.putString("selectedAlpha", (String)selectedAlpha.getTag());
        }
        if (selectedColor != null) {
            new_bundle.putString("selectedColor", (String)selectedColor.getTag());
        }
        // Only the three category marks are saved; the move category's last mark is not.
        if (lastLineMark != null) {
            new_bundle.putInt("lastLineMark",lastLineMark.getViewId());
        }
        if(lastShapeMark != null){
            new_bundle.putInt("lastShapeMark",lastShapeMark.getViewId());
        }
        if(lastOtherMark != null){
            new_bundle.putInt("lastOtherMark",lastOtherMark.getViewId());
        }
        return new_bundle;
    }

    /**
     * Given a state bundle that was saved by getState(), returns the MarkupTools object
     * to that state.
     * @param bundle The bundle that was saved by getState()
     */
    public void putState(Bundle bundle)
    {
        checkAndClick(bundle, "lastLineMark");
        checkAndClick(bundle, "lastShapeMark");
        checkAndClick(bundle, "lastOtherMark");
        checkAndClick(bundle, "selectedStroke");
        checkAndClick(bundle, "selectedAlpha");
        checkAndClick(bundle, "selectedColor");
        // The tool goes last so the current tool ends up as the saved one. Clicking a category
        // button such as the line tool reselects that category's last mark, so the last marks
        // (the first three calls) must be restored before it.
        checkAndClick(bundle, "selectedTool");
        // Clicking the category button opened its popup, so all popups are closed again at the
        // end.
        closeLists();
    }

    /**
     * Clicks the view found for the key; a view that no longer exists is ignored.
     */
    private void checkAndClick(Bundle bundle, String key){
        if( bundle.containsKey(key)){
            Object ident = bundle.get(key);
            View foundView;
            // Strings are button tags, anything else is read as an int view id.
            if( ident instanceof String )
                foundView = findViewWithTag((String) ident);
            else
                foundView = findViewById(bundle.getInt(key));

            if( foundView != null )
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    foundView.callOnClick();
                else
                    foundView.performClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        closeLists();
        return false;
    }

    /**
     * Collapses the toolbar to its open button and remembers that for the next init.
     */
    private void closeTools()
    {
        savePrefs(true);

        closeLists();
        findViewById(R.id.popout1).setVisibility(View.GONE);
        findViewById(R.id.popout2).setVisibility(View.GONE);
        findViewById(R.id.open).setVisibility(View.VISIBLE);
    }

    private void openTools()
    {
        savePrefs(false);

        findViewById(R.id.popout1).setVisibility(View.VISIBLE);
        findViewById(R.id.popout2).setVisibility(View.VISIBLE);
        findViewById(R.id.open).setVisibility(View.GONE);
    }

    /**
     * apply writes the flag in the background without blocking; a missing context skips the write.
     */
    private void savePrefs(boolean toolsClosedFlag)
    {
        final Context context = getContext();
        if (context != null)
        {
            final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("toolsClosed", toolsClosedFlag);
            editor.apply();
        }
    }
}

package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;
import com.norlalor.mobilelibrary.listeners.UndoableActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * State, algorithms and coordinate translation for the parent scope
 * to react to gestures detected by the GestureDetectionHandler
 */
public class DrawViewInteractionHandler {
  private GenericMark selected_mark;
  private GenericMark current_tool;
  private GenericMark newest_mark;

  /**
   * Listeners are held weakly, so each use must handle a cleared reference.
   */
  private WeakReference<UndoableActionListener> undoRef;
  private WeakReference<MarkupInteractionListener> interactionRef;

  private GestureDetector gesture_detector;

  /**
   * Inverse of the view matrix. It maps screen touches into mark coordinates.
   */
  private Matrix inverse_matrix;

  /**
   * A negative inset grows the hit box outward. At scale 2 it adds 60 on each side.
   */
  private static final float SELECTION_FUDGE = -30f; // number of virtual pixels to include outside the realbox

  private GenericMarkColor current_color;
  private int current_stroke;
  private int current_alpha;

  public DrawViewInteractionHandler(Context context) {
    super();
    inverse_matrix = new Matrix();

    // Defaults for new marks: red, the width-4 stroke drawable id and the zero fill alpha drawable
    // id.
    current_color = new GenericMarkColor("red");
    current_stroke = R.drawable.btn_line_width_4;
    current_alpha = R.drawable.btn_fill_alpha_0;

    TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop();
    mPath = new NorlalorPath();
  }

  /**
   * Listener for touch events, mostly delegated to the gestural listener
   * we keep a reference to, but with a few falls-thru for custom events,
   * like the exiting of poly-lines with a double-tap
   * @param event to pass into the gesture detector
   * @return true if the gesture match something enrooted in this handler
   */
  public boolean touchEvent(MotionEvent event, OptionsMenu options) {
    boolean rval = true;
    // Holds an interleaved x, y pair for each pointer. Only the first pair is used for drawing and
    // hit tests.
    float[] points = new float[event.getPointerCount() * 2];
    for (int i = 0; i < event.getPointerCount(); i++) {
      points[(i * 2)] = event.getX(i);
      points[(i * 2) + 1] = event.getY(i);
    }
    inverse_matrix.mapPoints(points);

    // if we have a selected item, or options visible, bubble them up to that
    if (null != selected_mark) {
      // With a selection, the gesture detector gets the event first, then the selected mark, but
      // only if it is mutable.
      if (null != gesture_detector && gesture_detector.onTouchEvent(event)) {
        // do nothing, the event was eaten
      } else {
        // Checked again because the detector's callbacks can change selected_mark.
        if (null != selected_mark) {
          if (selected_mark.isMutable() && selected_mark.onTouchEvent(event, points, options)) {
            // we ate it or it ate us
          } else {
            rval = false;
          }
        } else {
          // the gesture detector cleared the selection, so draw instead
          draw(event, points);
        }
      }
    } else {
      // there is no selected mark, so maybe the tool tip down here
      if (null == current_tool) {
        // With no tool and no selection the event is left unconsumed.
        rval = false;
      } else if (null != gesture_detector && gesture_detector.onTouchEvent(event)) {
        // do nothing, the event was eaten
      } else {
        // there is a tool, and it wants to draw lines, we don't.
        if (current_tool instanceof PinMark) {
          // Pins are placed only by single tap and are never dragged out.
          rval = false;
        } else {
          draw(event, points);
        }
      }
    }

    return rval;
  }

  /**
   * Builds the path of the mark being drawn from the touch events.
   * @param event the motion event
   */
  private void draw(MotionEvent event, float points[]) {

    // calculate epsilon from touch slop
    scaled_slop_unit[0] = 0;
    scaled_slop_unit[1] = 0;
    scaled_slop_unit[2] = TOUCH_SLOP / 2;
    scaled_slop_unit[3] = TOUCH_SLOP / 2;
    inverse_matrix.mapPoints(scaled_slop_unit);

    // let the listener know we just did stuff
    MarkupInteractionListener inter = getInteractionListener();
    // Without an interaction listener, drawing state is left untouched.
    if (null != inter) {

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // No mark is created on down, so a tap without movement leaves no mark and no undo
          // entry.
          mPath = new NorlalorPath();
          mPath.moveTo(points[0], points[1]);
          mX = points[0];
          mY = points[1];
          newest_mark = null;
          mark_initialized = false;
          break;
        case MotionEvent.ACTION_MOVE:

          float dx = Math.abs(points[0] - mX);
          float dy = Math.abs(points[1] - mY);

          if (dx >= scaled_slop_unit[2] - scaled_slop_unit[0] || dy >= scaled_slop_unit[3] - scaled_slop_unit[1]) {
            if (!mark_initialized) {
              // The undo notice comes before the mark is created, once per stroke.
              undoableActionBeingTaken();
              newest_mark = getNewMark();
              mark_initialized = true;
            }
            // Smooths the stroke with a curve to the midpoint. A move from (0,0) to (10,4) curves
            // to (5,2). Moves within slop are dropped.
            mPath.quadTo(mX, mY, (points[0] + mX) / 2, (points[1] + mY) / 2);
            mX = points[0];
            mY = points[1];
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          mPath.lineTo(mX, mY);
          // A fresh path stops later gestures from extending the finished one.
          mPath = new NorlalorPath();

          // jump to selection for marks that want pop
          if (null != newest_mark && newest_mark.wantsPrompt()) {
            inter.setSelectedMark(newest_mark);
            inter.openPromptFor(newest_mark);
            inter.addMark(newest_mark);
            newest_mark = null;
          }

          // A selection mark is never added. It gathers the selectable marks and attachments whose
          // bounds meet its own, and attachments are checked even when their parent is not
          // selectable.
          if (newest_mark instanceof SelectionMark) {

            RectF selectionBounds = newest_mark.getBounds();
            float s = inter.getScaleFactor();
            for (GenericMark mark : inter.getPersonalMarks()) {
              if (RectF.intersects(mark.getInteractionBounds(s), selectionBounds) && mark.isSelectable()) {
                ((SelectionMark)newest_mark).addMark(mark);
              }
              // check to see if the mark has any attachments
              for (GenericMark attachmentMark : mark.getAttachments()) {
                if (RectF.intersects(attachmentMark.getInteractionBounds(s), selectionBounds) && attachmentMark.isSelectable()) {
                  ((SelectionMark)newest_mark).addMark(attachmentMark);
                }
              }
            }

            // An empty sweep clears the selection rather than selecting an empty group.
            if (((SelectionMark)newest_mark).isEmpty()) {
              newest_mark = null;
              inter.setSelectedMark(null);
            } else {
              inter.setSelectedMark(newest_mark);
            }
          } else if (null != newest_mark) {
            inter.addMark(newest_mark);
            inter.savePersonalLayer();
          }

          newest_mark = null;
          break;
      }
    }
  }

  /**
   * delegated from the gestural listener
   * @param event
   * @return true if the tap was handled
   */
  public boolean onSingleTapConfirmed(MotionEvent event, OptionsMenu options) {

    boolean rval = false;

    MarkupInteractionListener inter = getInteractionListener();
    if (null == inter) {
      // do nothing, get bupkus
    } else if (current_tool instanceof FreehandMark && null == selected_mark) {
      rval = false;
    } else {
      float[] points = new float[event.getPointerCount() * 2];
      for (int i = 0; i < event.getPointerCount(); i++) {
        points[(i * 2)] = event.getX(i);
        points[(i * 2) + 1] = event.getY(i);
      }
      // convert for scaling and panning
      inverse_matrix.mapPoints(points);

      // check to see if we clicked one of the buttons
      if (null != selected_mark) {
        // A positive value means an option button was hit. That returns before any placement or
        // hit test.
        int buttonPressed = options.checkButtons(points[0], points[1]);
        if (buttonPressed > 0) {
          inter.onButtonPressed(buttonPressed, selected_mark);
          return true;
        }
      }

      if (current_tool instanceof TextMark || current_tool instanceof PinMark) {
        undoableActionBeingTaken();
        float scaleFactor = inter.getScaleFactor();

        // put some kind of box down, force it into real pixels
        float side = (12f * 2f * scaleFactor);

        // put it down
        newest_mark = getNewMark();
        if (current_tool instanceof PinMark) {
          mPath.moveTo(points[0] - side, points[1] - (2f * side));
          mPath.lineTo(points[0] + side, points[1]);
        } else {
          mPath.moveTo(points[0] - side, points[1] - side);
          mPath.lineTo(points[0] + side, points[1] + side);
        }
        mPath = new NorlalorPath();

        // tech weirdness means that I don't actually let draw make the object
        inter.setSelectedMark(newest_mark);
        inter.openPromptFor(newest_mark);
        inter.addMark(newest_mark);
        newest_mark = null;

        rval = true;
      } else {

        // scan the marks, look for one that hits
        ArrayList<GenericMark> markStack = new ArrayList<GenericMark>();
        for (GenericMark m : inter.getSelectableMarks()) {
          // Hit test uses interaction bounds grown by SELECTION_FUDGE.
          float s = inter.getScaleFactor();
          tmpRect.set(m.getInteractionBounds(s));
          tmpRect.inset(s * SELECTION_FUDGE, s * SELECTION_FUDGE);

          if (tmpRect.contains(points[0], points[1])) {
            if (m.isSelectable()) {
              markStack.add(m);
            }
          }
        }

        // put the object with the highest position in the stack
        // ones drawn later
        Collections.reverse(markStack);

        // select the first one
        if (markStack.size() == 0) {
          // Tapping empty space drops both the tool and the selection.
          inter.clearCurrentTool();
          inter.clearSelection();
        } else {

          // if the mark in the stack is actually the selected mark
          // select one that's higher up
          if (markStack.contains(selected_mark)) {
            // Repeated taps cycle through overlapping marks, wrapping to the top one. With three
            // marks and index 2 selected, the next index is 0.
            int selectedIdx = markStack.indexOf(selected_mark);
            int nextIdx = selectedIdx + 1;
            if (nextIdx >= markStack.size()) {
              nextIdx = 0;
            }
            inter.setSelectedMark(markStack.get(nextIdx));
          } else {
            inter.setSelectedMark(markStack.get(0));
          }

          OnToolRequestedListener navi = inter.getToolRequestedListener();
          if (null != navi) {
            // selected_mark changes only through setSelectedMark on this class.
            if (null != selected_mark) {
              selected_mark.onClicked(navi);
            }
          }
          rval = true;
        }
      }
    }

    return rval;
  }

  private void undoableActionBeingTaken() {
    if (null != undoRef) {
      UndoableActionListener undo = undoRef.get();
      if (null != undo) {
        undo.undoableActionBeingTaken();
      }
    }
  }

  /**
   * delegated from the gestural listener
   * @return true if the double tap was handled
   */
  public boolean onDoubleTap(MotionEvent event) {
    // re-initating a draw, we need to confuse the classes a little bit
    // this duplicates the code @ MotionEvent.ACTION_DOWN
    boolean rval = false;
    MarkupInteractionListener inter = getInteractionListener();
    if (null != inter) {
      // Same freehand rule as single tap. The tap point starts a new path as on ACTION_DOWN, but
      // newest_mark is kept.
      if (!(current_tool instanceof FreehandMark) || null != selected_mark) {
        float[] points = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
          points[(i * 2)] = event.getX(i);
          points[(i * 2) + 1] = event.getY(i);
        }
        // convert for scaling and panning
        inverse_matrix.mapPoints(points);

        // ensure we're cleared any selection before we draw
        inter.switchToSelection();

        mPath = new NorlalorPath();
        mPath.moveTo(points[0], points[1]);
        mX = points[0];
        mY = points[1];
        mark_initialized = false;
        rval = true;
      }
    }

    return rval;
  }

  public void updateMatrix(Matrix m) {
    // Reset first, because Matrix.invert leaves its target untouched when m is not invertible,
    // which leaves the identity in place.
    inverse_matrix.reset();
    m.invert(inverse_matrix);
  }

  public void updateGestureDetector(GestureDetector detector) {
    this.gesture_detector = detector;
  }


  // for controlling flow
  public void setSelectedMark(GenericMark mark) { this.selected_mark = mark; }
  public void setCurrentTool(GenericMark tool) { this.current_tool = tool; }
  public void clearCurrentTool() {
    current_tool = null;
  }

  /**
   * must handle all the find-and-replace, and null-pointer-checks
   * for the fields available to a newly-minted GenericMark
   * @return the highly-specified GenericMark the listener desires
   */
  private GenericMark getNewMark() {
    GenericMark mark = null;

    MarkupInteractionListener inter = getInteractionListener();
    // A mark is made only while a listener is present. current_tool is dereferenced, so a tool
    // must be set.
    if (null == inter) {
      mark = null;
    } else {
      // Each mark gets its own properties from the current color, stroke and alpha. Stroke and
      // alpha are drawable resource ids.
      GenericMarkProperties props = new GenericMarkProperties();
      props.setColor(current_color);
      props.setStroke(current_stroke);
      props.setAlpha(current_alpha);
      mark = current_tool.newInstance(mPath, props);
      inter.initializeMark(mark);
    }
    return mark;
  }

  public boolean onFling() {
    // True only when neither a tool nor a selection is active.
    return null == current_tool && null == selected_mark;
  }

  public void setUndoListener(UndoableActionListener undo) {
    undoRef = new WeakReference<UndoableActionListener>(undo);
  }
  public void setInteractionListener(MarkupInteractionListener inter) {
    interactionRef = new WeakReference<MarkupInteractionListener>(inter);
  }
  public MarkupInteractionListener getInteractionListener() {
    MarkupInteractionListener listener = null;
    if (null != interactionRef) {
      listener = interactionRef.get();
    }
    return listener;
  }

  public void setCurrentColor(GenericMarkColor color) { current_color = color; }
  public void setCurrentStroke(int stroke) { current_stroke = stroke; }
  public void setCurrentAlpha(int alpha) { current_alpha = alpha; }

  private float mX, mY;
  private NorlalorPath mPath;
  private final int TOUCH_SLOP;
  private float scaled_slop_unit[] = new float[4];

  // used to determine whether or not we need to instantiate
  // then fill up the newest_mark field with at least 3 path points
  private boolean mark_initialized;

  /**
   * draws the in-progress mark
   * @param context
   * @param canvas
   * @param paint
   * @param zoomFactor
   */
  public void drawInProgress(Context context, Canvas canvas, Paint paint, float zoomFactor) {
    // Skips the in-progress mark until it has positive width and height.
    if (null != newest_mark && newest_mark.getW() > 0 && newest_mark.getH() > 0) {
      newest_mark.onDraw(context, canvas, paint, zoomFactor);
    }
  }

  /**
   * Reused for hit tests to avoid allocating on each tap.
   */
  private RectF tmpRect = new RectF();

}

/*
 * Drives the custom view of a contextual action bar for drawing, writing and editing graphic
 * annotations. onCreateActionMode inflates the bar, builds the color list, takes the starting tool
 * from the listener, binds views and click handlers, then calls updateUi. Tool buttons go through
 * toolClickListener, which keeps selectedTool and reports each change. Setting buttons go through
 * onClick, which opens a color list popup or a seek bar popup seeded from the selected annotation
 * or from GraphicAnnotationSettings. Picked values go to the AnnotationListener together with
 * selectedTool, so setListener must be called before the action mode is created.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.feuertrutz.brandschutzatlas.R;

import java.util.ArrayList;
import java.util.List;

public class GraphicAnnotationsController implements ActionMode.Callback, View.OnClickListener {
    private Activity activity;
    /**
     * the annotation being edited, or null when none is selected; set from outside by
     * setAnnotation and cleared after a confirmed delete. When it is set and has content, updateUi
     * chooses the controls by its type instead of by selectedTool.
     */
    private GraphicAnnotation annotation;
    private AnnotationListener listener;
    /**
     * null means no tool is active; it is set from listener.getDefaultTool() when the bar opens
     * and on resetTool, and cleared when the bar is destroyed.
     */
    private GraphicAnnotationEditor.Tool selectedTool;
    /**
     * index 0 must stay the transparent entry, because showColorPopup drops exactly the first
     * element when transparency is not allowed.
     */
    private List<ColorOption> colorOptions;
    /**
     * one adapter is shared by all four color popups, so showColorPopup resets its items and
     * selected color before each show.
     */
    private ColorListAdapter colorAdapter;
    /**
     * holds the most recently opened color popup; the item listeners dismiss it after a pick.
     */
    private ListPopupWindow colorPopup;
    private HorizontalScrollView scrollView;
    private RadioGroup templatesGroup;
    private RadioButton template1Button, template2Button, templateTextButton;
    private ViewGroup graphicControlsContainer;
    private View graphicColorView, graphicThicknessView, graphicOpacityView;
    private ViewGroup textControlsContainer;
    private View textColorView, backgroundColorView, borderColorView, borderThicknessView, textSizeView;
    private ViewGroup generalControlsContainer;
    private View multiselectButton, eraserButton, undoButton, redoButton, deleteButton;

    /**
     * maps the pressed button's id to a tool and keeps selectedTool in step with the listener.
     * Example: DRAWING_1 active and template 1 pressed again gives onToolChanged(DRAWING_1, null);
     * the eraser pressed instead gives onToolChanged(DRAWING_1, ERASER) and then selectedTool
     * becomes ERASER.
     */
    private final View.OnClickListener toolClickListener = view -> {
        final int id = view.getId();
        final GraphicAnnotationEditor.Tool tool;
        if (id == R.id.view_cab_graphic_annotations_eraser) {
            tool = GraphicAnnotationEditor.Tool.ERASER;
        } else if (id == R.id.view_cab_graphic_annotations_multiselect) {
            tool = GraphicAnnotationEditor.Tool.MULTISELECT;
        } else if (id == R.id.view_cab_graphic_annotations_template_1) {
            tool = GraphicAnnotationEditor.Tool.DRAWING_1;
        } else if (id == R.id.view_cab_graphic_annotations_template_2) {
            tool = GraphicAnnotationEditor.Tool.DRAWING_2;
        } else if (id == R.id.view_cab_graphic_annotations_template_text) {
            tool = GraphicAnnotationEditor.Tool.TEXT;
        } else {
            tool = null;
        }
        // only reachable if this handler is attached to a view whose id is not one of the five
        // checked above; bindListeners attaches it to exactly those five buttons.
        if (tool == null) {
            throw new IllegalStateException("Pressed tool must be selected.");
        }
        if (tool == selectedTool) {
            // pressing the active tool again deselects it
            selectedTool = null;
            listener.onToolChanged(tool, null);
        } else {
            if (listener != null) {
                listener.onToolChanged(selectedTool, tool);
            }
            selectedTool = tool;
        }
        // redraws the radio check, the activated state of eraser and multiselect, and which
        // settings container is visible for the new tool.
        updateUi();
    };

    /**
     * the position indexes the adapter's current items, which may be the list without the
     * transparent entry, so the option is read from the adapter and not from colorOptions. The
     * color resource is resolved to an ARGB int only now, and dismissing the popup runs its
     * dismiss listener, which clears the anchor's selected state.
     */
    private final AdapterView.OnItemClickListener graphicColorListener = (parent, itemView, position, id) -> {
        final ColorOption option = (ColorOption) colorAdapter.getItem(position);
        final int color = ContextCompat.getColor(activity, option.colorRes);
        if (listener != null) {
            listener.setGraphicColor(selectedTool, color);
        }
        colorAdapter.setSelectedColor(color);
        colorAdapter.notifyDataSetChanged();
        colorPopup.dismiss();
    };

    /**
     * same flow as graphicColorListener, but forwarded to setTextColor; onClick opens this popup
     * without the transparent option.
     */
    private final AdapterView.OnItemClickListener textColorListener = (parent, itemView, position, id) -> {
        final ColorOption option = (ColorOption) colorAdapter.getItem(position);
        final int color = ContextCompat.getColor(activity, option.colorRes);
        if (listener != null) {
            listener.setTextColor(selectedTool, color);
        }
        colorAdapter.setSelectedColor(color);
        colorAdapter.notifyDataSetChanged();
        colorPopup.dismiss();
    };

    /**
     * same flow as graphicColorListener, forwarded to setBackgroundColor; this popup is opened
     * with the transparent option included.
     */
    private final AdapterView.OnItemClickListener backgroundColorListener = (parent, itemView, position, id) -> {
        final ColorOption option = (ColorOption) colorAdapter.getItem(position);
        final int color = ContextCompat.getColor(activity, option.colorRes);
        if (listener != null) {
            listener.setBackgroundColor(selectedTool, color);
        }
        colorAdapter.setSelectedColor(color);
        colorAdapter.notifyDataSetChanged();
        colorPopup.dismiss();
    };

    /**
     * same flow as graphicColorListener, forwarded to setBorderColor; this popup also offers the
     * transparent option.
     */
    private final AdapterView.OnItemClickListener borderColorListener = (parent, itemView, position, id) -> {
        final ColorOption option = (ColorOption) colorAdapter.getItem(position);
        final int color = ContextCompat.getColor(activity, option.colorRes);
        if (listener != null) {
            listener.setBorderColor(selectedTool, color);
        }
        colorAdapter.setSelectedColor(color);
        colorAdapter.notifyDataSetChanged();
        colorPopup.dismiss();
    };

    /**
     * onClick gives this bar a range of 0 to 14, so the +1 maps it to thickness 1 to 15. Example:
     * progress 4 sends thickness 5. fromUser is not checked, so any progress change is forwarded.
     */
    private final SeekBar.OnSeekBarChangeListener graphicThicknessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            listener.setGraphicThickness(selectedTool, progress + 1);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    /**
     * the bar runs 0 to 90 and the +10 maps it to opacity 10 to 100. Example: progress 0 sends 10,
     * so opacity can never be set below 10.
     */
    private final SeekBar.OnSeekBarChangeListener graphicOpacityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            listener.setGraphicOpacity(selectedTool, progress + 10);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    /**
     * like the graphic thickness bar: range 0 to 14, sent as border thickness 1 to 15.
     */
    private final SeekBar.OnSeekBarChangeListener borderThicknessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            listener.setBorderThickness(selectedTool, progress + 1);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    /**
     * the bar runs 0 to 40 and the +8 maps it to text sizes 8 to 48. Example: progress 4 sends
     * size 12.
     */
    private final SeekBar.OnSeekBarChangeListener textSizeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            listener.setTextSize(selectedTool, progress + 8);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // show the size the selected text annotation actually has
            if (annotation != null && annotation instanceof TextAnnotation) {
                // if the stored size differs from the bar, setProgress fires onProgressChanged
                // again, which sends that size back through setTextSize.
                seekBar.setProgress(((TextAnnotation) annotation).getTextSize() - 8);
            }
        }
    };

    /**
     * only the activity is stored; views, colors and the tool exist only after onCreateActionMode,
     * so updateUi and resetTool must not be called before it.
     */
    public GraphicAnnotationsController(final Activity activity) {
        this.activity = activity;
    }

    /**
     * all views are looked up in the bar inflated by onCreateActionMode. Undo and redo start
     * disabled, and setEnabled is called on them nowhere else in this class.
     */
    private void bindViews(final View view) {
        scrollView = view.findViewById(R.id.view_cab_graphic_annotations_scroll_view);
        templatesGroup = view.findViewById(R.id.view_cab_graphic_annotations_templates_radiogroup);
        template1Button = view.findViewById(R.id.view_cab_graphic_annotations_template_1);
        template2Button = view.findViewById(R.id.view_cab_graphic_annotations_template_2);
        templateTextButton = view.findViewById(R.id.view_cab_graphic_annotations_template_text);
        graphicControlsContainer = view.findViewById(R.id.view_cab_graphic_annotations_graphic_controls_container);
        graphicColorView = view.findViewById(R.id.view_cab_graphic_annotations_graphic_controls_color);
        graphicThicknessView = view.findViewById(R.id.view_cab_graphic_annotations_graphic_controls_thickness);
        graphicOpacityView = view.findViewById(R.id.view_cab_graphic_annotations_graphic_controls_opacity);
        textControlsContainer = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_container);
        textColorView = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_color_text);
        backgroundColorView = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_color_background);
        borderColorView = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_color_border);
        borderThicknessView = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_thickness_border);
        textSizeView = view.findViewById(R.id.view_cab_graphic_annotations_text_controls_size);
        generalControlsContainer = view.findViewById(R.id.view_cab_graphic_annotations_general_controls_container);
        multiselectButton = view.findViewById(R.id.view_cab_graphic_annotations_multiselect);
        eraserButton = view.findViewById(R.id.view_cab_graphic_annotations_eraser);
        undoButton = view.findViewById(R.id.view_cab_graphic_annotations_general_controls_undo);
        redoButton = view.findViewById(R.id.view_cab_graphic_annotations_general_controls_redo);
        deleteButton = view.findViewById(R.id.view_cab_graphic_annotations_general_controls_delete);
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
    }

    /**
     * the five tool buttons (three templates, multiselect, eraser) share toolClickListener. The
     * setting views and the undo, redo and delete buttons go to onClick.
     */
    private void bindListeners() {
        template1Button.setOnClickListener(toolClickListener);
        template2Button.setOnClickListener(toolClickListener);
        templateTextButton.setOnClickListener(toolClickListener);
        graphicColorView.setOnClickListener(this);
        graphicThicknessView.setOnClickListener(this);
        graphicOpacityView.setOnClickListener(this);
        textColorView.setOnClickListener(this);
        backgroundColorView.setOnClickListener(this);
        borderColorView.setOnClickListener(this);
        borderThicknessView.setOnClickListener(this);
        textSizeView.setOnClickListener(this);
        multiselectButton.setOnClickListener(toolClickListener);
        eraserButton.setOnClickListener(toolClickListener);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * passes the current annotation, which may be null, the case for which onClick shows the
     * delete-all warning. The selection is cleared only when a listener is present. updateUi then
     * recomputes whether the delete button stays enabled.
     */
    private void onDeleteConfirmed(final View view) {
        if (listener != null) {
            listener.deleteAnnotations(annotation);
            annotation = null;
        }
        updateUi();
    }

    private static void deselectView(final View view) {
        view.setSelected(false);
    }

    /**
     * detaching the change listener stops the dismissed bar from forwarding any further progress
     * changes.
     */
    private static void onPickerDismissed(final View button, final SeekBar seekBar) {
        button.setSelected(false);
        seekBar.setOnSeekBarChangeListener(null);
    }

    /**
     * a new popup is built on every call while the shared adapter is reused, so the selected color
     * and item list are set here before the adapter is attached.
     */
    private void showColorPopup(final int currentColor, final View targetView,
                                final AdapterView.OnItemClickListener adapterClickListener, final boolean allowTransparentColors) {
        colorPopup = new ListPopupWindow(activity);
        colorPopup.setAnchorView(targetView);
        colorPopup.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.reader_ga_popup_colors_width));
        // without the transparent option the current color is compared as fully opaque
        colorAdapter.setSelectedColor(allowTransparentColors ? currentColor : currentColor | 0xFF000000);
        // subList(1, size) leaves out the transparent entry kept at index 0 of colorOptions.
        colorAdapter.setItems(allowTransparentColors ? colorOptions : colorOptions.subList(1, colorOptions.size()));
        colorPopup.setAdapter(colorAdapter);
        colorPopup.setModal(true);
        colorPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        final Rect backgroundPadding = new Rect();
        colorPopup.getBackground().getPadding(backgroundPadding);
        // for an anchor centered in the scroll view, half the height difference is the gap from
        // the anchor's bottom to the bar's bottom edge, and the background's top padding is taken
        // off. Example: bar 120 px, anchor 80 px, padding 4 px gives an offset of 16 px.
        final int verticalOffset = (scrollView.getHeight() - targetView.getHeight()) / 2 - backgroundPadding.top;
        colorPopup.setVerticalOffset(verticalOffset);
        colorPopup.show();
        // the item click listener is set only after show(), since ListPopupWindow creates its list
        // view when it is shown.
        colorPopup.getListView().setOnItemClickListener(adapterClickListener);
        colorPopup.setOnDismissListener(() -> deselectView(targetView));
        targetView.setSelected(true);
    }

    /**
     * the parameter named listener hides the field of the same name; here it is the seek bar's
     * change handler, not the AnnotationListener.
     */
    private void showSeekBarPicker(final int max, final int current, final View button, final SeekBar.OnSeekBarChangeListener listener) {
        final PopupWindow popup = new PopupWindow(activity);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(null);
        popup.setElevation(0);
        final View contentView = View.inflate(activity, R.layout.view_cab_seekbar_picker, null);
        popup.setFocusable(true);
        popup.setContentView(contentView);
        final SeekBar seekBar = contentView.findViewById(R.id.cab_ga_seekbar);
        seekBar.setMax(max);
        // the progress is set before the change listener is attached, so seeding the bar does not
        // forward a value to the AnnotationListener.
        seekBar.setProgress(current);
        seekBar.setOnSeekBarChangeListener(listener);
        popup.setOnDismissListener(() -> onPickerDismissed(button, seekBar));
        button.setSelected(true);
        // drops the popup by the same half height difference used for the color popup, so it opens
        // just below the bar.
        popup.showAsDropDown(button, 0, (scrollView.getHeight() - button.getHeight()) / 2);
    }

    public GraphicAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * the bar uses a custom view and adds no menu items, so there is nothing to handle here.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        return false;
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.view_cab_graphic_annotations_graphic_controls_color: {
                // with no selected annotation the default from GraphicAnnotationSettings is shown;
                // otherwise the selected annotation is cast to PathAnnotation.
                int currentColor = annotation == null ? GraphicAnnotationSettings.getInstance().getGraphicColor() : ((PathAnnotation) annotation).getColor();
                showColorPopup(currentColor, graphicColorView, graphicColorListener, false);
                break;
            }
            case R.id.view_cab_graphic_annotations_graphic_controls_thickness: {
                int currentThickness = GraphicAnnotationSettings.getInstance().getGraphicThickness();
                if (annotation != null && annotation instanceof PathAnnotation)
                    currentThickness = ((PathAnnotation) annotation).getThickness();
                // turns the thickness into a bar position, the inverse of
                // graphicThicknessListener's +1. Example: thickness 5 opens the bar at 4 of 14.
                currentThickness -= 1;
                showSeekBarPicker(14, currentThickness, graphicThicknessView, graphicThicknessListener);
                break;
            }
            case R.id.view_cab_graphic_annotations_graphic_controls_opacity: {
                int currentOpacity = GraphicAnnotationSettings.getInstance().getGraphicOpacity();
                if (annotation != null && annotation instanceof PathAnnotation) {
                    currentOpacity = ((PathAnnotation) annotation).getOpacity();
                }
                // opacity 100 becomes position 90, the top of the 0 to 90 bar.
                currentOpacity -= 10;
                showSeekBarPicker(90, currentOpacity, graphicOpacityView, graphicOpacityListener);
                break;
            }
            case R.id.view_cab_graphic_annotations_text_controls_color_text: {
                int currentColor = annotation == null ? GraphicAnnotationSettings.getInstance().getTextColor() : ((TextAnnotation) annotation).getTextColor();
                showColorPopup(currentColor, textColorView, textColorListener, false);
                break;
            }
            case R.id.view_cab_graphic_annotations_text_controls_color_background: {
                int currentColor = annotation == null ? GraphicAnnotationSettings.getInstance().getBackgroundColor() : ((TextAnnotation) annotation).getBackgroundColor();
                // background and border colors are offered with the transparent option; text and
                // graphic colors are not.
                showColorPopup(currentColor, backgroundColorView, backgroundColorListener, true);
                break;
            }
            case R.id.view_cab_graphic_annotations_text_controls_color_border: {
                int currentColor = annotation == null ? GraphicAnnotationSettings.getInstance().getBorderColor() : ((TextAnnotation) annotation).getBorderColor();
                showColorPopup(currentColor, borderColorView, borderColorListener, true);
                break;
            }
            case R.id.view_cab_graphic_annotations_text_controls_thickness_border: {
                int currentThickness = GraphicAnnotationSettings.getInstance().getBorderThickness();
                if (annotation != null && annotation instanceof TextAnnotation)
                    currentThickness = ((TextAnnotation) annotation).getBorderThickness();
                // border thickness 1 to 15 becomes position 0 to 14, matching
                // borderThicknessListener.
                currentThickness -= 1;
                showSeekBarPicker(14, currentThickness, borderThicknessView, borderThicknessListener);
                break;
            }
            case R.id.view_cab_graphic_annotations_text_controls_size: {
                int currentSize = GraphicAnnotationSettings.getInstance().getTextSize();
                if (annotation != null && annotation instanceof TextAnnotation)
                    currentSize = ((TextAnnotation) annotation).getTextSize();
                // example: size 12 opens the bar at 4 of 40; textSizeListener adds the 8 back.
                currentSize -= 8;
                showSeekBarPicker(40, currentSize, textSizeView, textSizeListener);
                break;
            }
            case R.id.view_cab_graphic_annotations_general_controls_delete: {
                final AlertDialogBuilder deleteWarningDialog = new AlertDialogBuilder(activity);
                deleteWarningDialog.setTitle(R.string.dialog_title_warning);
                // the delete-all warning is shown only when nothing is selected and the listener
                // reports annotations; otherwise the single-annotation warning is used.
                deleteWarningDialog.setMessage((annotation == null && !listener.isEmpty()) ? R.string.warning_delete_all_graphic_annotations : R.string.warning_delete_graphic_annotation);
                // deletion runs only from the positive button; the negative button has no action.
                deleteWarningDialog.setPositiveButton(R.string.yes, R.drawable.ic_done_white, this::onDeleteConfirmed);
                deleteWarningDialog.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
                deleteWarningDialog.build().show();
                break;
            }
        }
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        CabUtils.setDoneButtonText(activity, R.string.reader_cab_done_text);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // the throwaway LinearLayout only supplies layout parameters for inflation; the view is
        // not attached to it and is handed to the action mode instead.
        final View view = inflater.inflate(R.layout.view_cab_graphic_annotations, new LinearLayout(activity), false);
        mode.setCustomView(view);
        colorOptions = new ArrayList<>(8);
        colorOptions.add(new ColorOption(R.color.ga_transparent, R.string.ga_transparent));
        colorOptions.add(new ColorOption(R.color.ga_blue, R.string.ga_blue));
        colorOptions.add(new ColorOption(R.color.ga_yellow, R.string.ga_yellow));
        colorOptions.add(new ColorOption(R.color.ga_red, R.string.ga_red));
        colorOptions.add(new ColorOption(R.color.ga_green, R.string.ga_green));
        colorOptions.add(new ColorOption(R.color.ga_dark_green, R.string.ga_dark_green));
        colorOptions.add(new ColorOption(R.color.ga_black, R.string.ga_black));
        colorOptions.add(new ColorOption(R.color.ga_white, R.string.ga_white));
        colorOptions.add(new ColorOption(R.color.ga_orange, R.string.ga_orange));
        colorAdapter = new ColorListAdapter();
        // the tool must be known before updateUi, which checks the matching template button.
        selectedTool = listener.getDefaultTool();
        // bindViews must come before bindListeners and updateUi, which both use the fields it
        // fills.
        bindViews(view);
        bindListeners();
        updateUi();
        return true;
    }

    /**
     * only the tool is cleared; the selected annotation and the bound views are kept.
     */
    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        if (listener != null)
            listener.onActionModeDestroyed();
        selectedTool = null;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // returning false tells the action mode that nothing changed.
        return false;
    }

    /**
     * only the tool is reset; the selected annotation is left as it is.
     */
    public void resetSelection() {
        resetTool();
    }

    public void resetTool() {
        selectedTool = listener.getDefaultTool();
        updateUi();
    }

    public void setAnnotation(final GraphicAnnotation annotation) {
        this.annotation = annotation;
    }

    public void setListener(final AnnotationListener listener) {
        this.listener = listener;
    }

    /**
     * while no annotation with content is selected, the controls follow selectedTool, and a null
     * tool hides both settings containers and clears the template check. Otherwise they follow the
     * annotation's type and the template check is left unchanged.
     */
    public void updateUi() {
        if (annotation == null || annotation.getContent() == null) {
            if (selectedTool == null) {
                templatesGroup.clearCheck();
                graphicControlsContainer.setVisibility(View.GONE);
                textControlsContainer.setVisibility(View.GONE);
                multiselectButton.setActivated(false);
                eraserButton.setActivated(false);
            } else {
                switch (selectedTool) {
                    case DRAWING_1:
                        template1Button.setChecked(true);
                        graphicControlsContainer.setVisibility(View.VISIBLE);
                        textControlsContainer.setVisibility(View.GONE);
                        multiselectButton.setActivated(false);
                        eraserButton.setActivated(false);
                        break;
                    case DRAWING_2:
                        template2Button.setChecked(true);
                        graphicControlsContainer.setVisibility(View.VISIBLE);
                        textControlsContainer.setVisibility(View.GONE);
                        multiselectButton.setActivated(false);
                        eraserButton.setActivated(false);
                        break;
                    case TEXT:
                        templateTextButton.setChecked(true);
                        graphicControlsContainer.setVisibility(View.GONE);
                        textControlsContainer.setVisibility(View.VISIBLE);
                        multiselectButton.setActivated(false);
                        eraserButton.setActivated(false);
                        break;
                    case ERASER:
                        templatesGroup.clearCheck();
                        graphicControlsContainer.setVisibility(View.GONE);
                        textControlsContainer.setVisibility(View.GONE);
                        multiselectButton.setActivated(false);
                        eraserButton.setActivated(true);
                        break;
                    case MULTISELECT:
                        templatesGroup.clearCheck();
                        graphicControlsContainer.setVisibility(View.GONE);
                        textControlsContainer.setVisibility(View.GONE);
                        multiselectButton.setActivated(true);
                        eraserButton.setActivated(false);
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (annotation.getType()) {
                case PATH:
                    graphicControlsContainer.setVisibility(View.VISIBLE);
                    textControlsContainer.setVisibility(View.GONE);
                    multiselectButton.setActivated(false);
                    eraserButton.setActivated(false);
                    break;
                case TEXT:
                    graphicControlsContainer.setVisibility(View.GONE);
                    textControlsContainer.setVisibility(View.VISIBLE);
                    multiselectButton.setActivated(false);
                    eraserButton.setActivated(false);
                    break;
                default:
                    multiselectButton.setActivated(false);
                    eraserButton.setActivated(false);
                    break;
            }
        }
        // delete is enabled when an annotation is selected or when the listener reports at least
        // one annotation.
        deleteButton.setEnabled(annotation != null || listener.getCount() > 0);
    }

    /**
     * receives every change made in the bar. The setters get selectedTool as it is at call time,
     * which can be null while no tool is active.
     */
    public interface AnnotationListener {
        void setBackgroundColor(GraphicAnnotationEditor.Tool tool, int color);

        void setBorderColor(GraphicAnnotationEditor.Tool tool, int color);

        void setBorderThickness(GraphicAnnotationEditor.Tool tool, int thickness);

        void setGraphicColor(GraphicAnnotationEditor.Tool tool, int color);

        void setGraphicThickness(GraphicAnnotationEditor.Tool tool, int thickness);

        void setGraphicOpacity(GraphicAnnotationEditor.Tool tool, int opacity);

        void setTextColor(GraphicAnnotationEditor.Tool tool, int color);

        void setTextSize(GraphicAnnotationEditor.Tool tool, int size);

        void onToolChanged(GraphicAnnotationEditor.Tool toolOld, GraphicAnnotationEditor.Tool toolNew);

        GraphicAnnotationEditor.Tool getDefaultTool();

        boolean isEmpty();

        void onActionModeDestroyed();

        void deleteAnnotations(GraphicAnnotation annotation);

        int getCount();
    }

    /**
     * pairs a color resource with a label resource; the color is resolved to an ARGB value only
     * when an item is picked.
     */
    public static class ColorOption {
        public int colorRes;
        public int labelRes;

        ColorOption(final int colorRes, final int labelRes) {
            this.colorRes = colorRes;
            this.labelRes = labelRes;
        }
    }
}

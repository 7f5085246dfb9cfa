/*
 * Displays a zoomable slide image with coloured circles marking fields of view, each tagged with a
 * Ki67 level, and lets the user preview, add, select and remove them. A parameter string is parsed
 * into the selectedFields list at construction and on reset. The same list object is handed to the
 * mouse listeners created in addListeners, so their edits show up in paint and in
 * getfieldSelectionParamString, which turns the list back into a string. Construct the panel, then
 * call addListeners before any method that uses the listeners. While loadInProgress is set, paint
 * shows a progress bar that a background thread keeps repainting.
 */
package ca.ubc.gpec.fieldselector;

import ca.ubc.gpec.fieldselector.exception.FieldSelectionParamStringParseException;
import ca.ubc.gpec.fieldselector.listener.AddFieldSelectionMouseListener;
import ca.ubc.gpec.fieldselector.listener.SelectFieldSelectionMouseListener;
import ca.ubc.gpec.fieldselector.model.FieldOfView;
import ca.ubc.gpec.fieldselector.model.FieldSelectionParamStringParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class FieldSelectorPanel extends ZoomPanPanel {

    /**
     * Stroke width in pixels for field circles and crosshairs.
     */
    public static final int LINE_THICKNESS = 3;
    public static final int DOUBLE_CIRCLE_DELTA = 5;

    //field selection configuration
    private ArrayList<FieldOfView> selectedFields;

    /**
     * Transient field drawn in paint after all selected fields, on top of them; null means there
     * is nothing to preview.
     */
    private FieldOfView previewField;
    /**
     * When true, a previewing field is drawn with a thin dashed stroke instead of the normal one;
     * it is set together with previewField and reset to false whenever selections are
     * reinitialised.
     */
    private boolean badPreview;
    private boolean showFieldSelection = true;

    private AddFieldSelectionMouseListener addFieldSelectionMouseListener;
    private SelectFieldSelectionMouseListener selectFieldSelectionMouseListener;

    private boolean debug = false;

    //flag for read only
    private boolean readOnly;

    //max-num-fields
    private int maxNumFieldHighest = 1;//hotspot only contain one field, no need to specify in the panel instantiation
    /**
     * Required count of fields per Ki67 level; isAllFieldsSelected compares counts with equality,
     * not as upper limits.
     */
    private int maxNumFieldHigh;
    private int maxNumFieldMedium;
    private int maxNumFieldLow;
    private int maxNumFieldNegligible;

    private int defaultFieldDiameter;

    /**
     * Kept so resetSelections can reparse it and restore the starting selection;
     * getOriginalFieldSelectionParamString returns it unchanged.
     */
    private String originalFieldSelectionParamString;//for reset.

    private String state;

    //display configuration
    private boolean showHotspot;
    private boolean showOtherFields;

    private JSObject jso;

    /**
     * Volatile because the caller's thread writes it and DrawWaitImageThread polls it; clearing it
     * is what ends that thread's loop.
     */
    private volatile boolean loadInProgress;
    /**
     * Incremented once per paint while loading; its value modulo 100 sets the progress bar's
     * length, so the bar wraps back to zero every 100 paints.
     */
    private int waitImageCycle;
    private DrawWaitImageThread waitImageThread;
    /**
     * Replaces selectedFields with a new list, so anything still holding the old list, such as the
     * mouse listeners, must be given the new one, as resetSelections does. A blank or
     * whitespace-only string yields an empty list.
     */
    private void initializeFieldSelection(String fieldSelectionParamString) throws FieldSelectionParamStringParseException {
        this.originalFieldSelectionParamString = fieldSelectionParamString;
        if (fieldSelectionParamString.trim().length() == 0) {
            selectedFields = new ArrayList<FieldOfView>();
        } else {
            FieldSelectionParamStringParser parser = new FieldSelectionParamStringParser(fieldSelectionParamString);
            selectedFields = parser.getAllSelections();

            //move HOT-SPOT to the last position in the list of selected fields, so that it is drawn
            //    as the topmost layer when drawing all selected fields in this panel.
            FieldOfView hotspot = null;
            // If several fields are HOT_SPOT, the last one found wins and only that one moves to
            // the end.
            for (FieldOfView f : selectedFields) {
                if (f.getKi67State() == FieldOfView.Ki67State.HOT_SPOT) {
                    hotspot = f;
                }
            }
            if (hotspot != null) {
                selectedFields.remove(hotspot);
                selectedFields.add(hotspot);
            }

        }
        badPreview = false;
    }

    /**
     * Shared by both constructors and run after the superclass has taken the image; readOnly is
     * derived from the state string here, while the superclass constructor computes it separately.
     */
    private void initialize(String fieldSelectionParamString, int defaultFieldDiameter,
            String state,
            int maxNumFieldHigh, int maxNumFieldMedium, int maxNumFieldLow, int maxNumFieldNegligible,
            boolean showHotspot, boolean showOtherFields) throws FieldSelectionParamStringParseException {
        debug = false;

        previewField = null;//previewField is initially null

        this.state = state;

        // Only the exact read-only state string sets readOnly; any other state, including unknown
        // strings, leaves the panel editable, so addListeners attaches the select listener.
        this.readOnly = state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_READ_ONLY);
        this.maxNumFieldHigh = maxNumFieldHigh;
        this.maxNumFieldMedium = maxNumFieldMedium;
        this.maxNumFieldLow = maxNumFieldLow;
        this.maxNumFieldNegligible = maxNumFieldNegligible;

        this.showHotspot = showHotspot;
        this.showOtherFields = showOtherFields;

        this.defaultFieldDiameter = defaultFieldDiameter;

        initializeFieldSelection(fieldSelectionParamString);

        //if in selecting mode and showing the hotspot only, make the hotspot the current viewing field
        if (isShowingHotspotOnly() && state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
            // Only the first hotspot is marked CURRENT, so paint draws it last, with the double
            // circle and a bold label.
            for (FieldOfView field : selectedFields) {
                if (field.isHotspot()) {
                    field.setViewingState(FieldOfView.ViewingState.CURRENT);
                    break;
                }
            }
        }

        // helpText comes from the superclass; the shift-click instructions are appended only in
        // the state where fields can be added.
        if (state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
            helpText = helpText + "\n"
                    + "preview region selection: shift-left-click\n"
                    + "select region: shift-double-left-click";
        }
    }

    //imageURL is the complete image URL string including the server address
    public FieldSelectorPanel(String imageURL, int width, int height, float scaleToOriginal,
            String fieldSelectionParamString, int defaultFieldDiameter,
            String state,
            int maxNumFieldHigh, int maxNumFieldMedium, int maxNumFieldLow, int maxNumFieldNegligible,
            boolean showHotspot, boolean showOtherFields) throws FieldSelectionParamStringParseException{
        // The read-only flag has to be computed inline because the superclass constructor needs it
        // before initialize runs; state must therefore be non-null.
        super(imageURL, width, height, scaleToOriginal, state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_READ_ONLY));
        initialize(fieldSelectionParamString, defaultFieldDiameter, state, maxNumFieldHigh, maxNumFieldMedium, maxNumFieldLow, maxNumFieldNegligible, showHotspot, showOtherFields);
    }

    public FieldSelectorPanel(Image image, int width, int height, float scaleToOriginal,
            String fieldSelectionParamString, int defaultFieldDiameter,
            String state,
            int maxNumFieldHigh, int maxNumFieldMedium, int maxNumFieldLow, int maxNumFieldNegligible,
            boolean showHotspot, boolean showOtherFields) throws FieldSelectionParamStringParseException{
        super(image, width, height, scaleToOriginal, state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_READ_ONLY));
        initialize(fieldSelectionParamString, defaultFieldDiameter, state, maxNumFieldHigh, maxNumFieldMedium, maxNumFieldLow, maxNumFieldNegligible, showHotspot, showOtherFields);        
    }  

    /**
     * Stores the bridge for triggerHotspotNucleiCounterWhenShowingHotspotOnly and passes it to
     * both listeners; null is accepted, as main does. Read-only panels get no listeners. Both
     * listeners receive the live selectedFields list and viewWindow, so their edits are what paint
     * draws.
     */
    public void addListeners(JSObject jso) {// in case Ki67 field selector Panel is used in the context of jso
        this.jso = jso;
        if (!readOnly) {
            //addFieldSelectionMouseListener need to be active in the state : getState().equals("field_selector_state_selecting")
            if (state.equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
                this.addFieldSelectionMouseListener = new AddFieldSelectionMouseListener(selectedFields, defaultFieldDiameter, null, viewWindow, this, jso);
                this.addMouseListener(addFieldSelectionMouseListener);
            }

            //always add selectFieldSelectionMouseListener in addListeners
            this.selectFieldSelectionMouseListener = new SelectFieldSelectionMouseListener(selectedFields, viewWindow, this, jso);
            this.addMouseListener(selectFieldSelectionMouseListener);
        }
    }

    /**
     * Precondition: addListeners has run in the selecting state, because only then is
     * addFieldSelectionMouseListener created. The same holds for the setKi67SelectionState methods
     * below and for resetSelections.
     */
    public void disableFieldSelectionMouseListener() {
        this.addFieldSelectionMouseListener.disable();        
    }

    public void enableFieldSelectionMouseListener() {
        this.addFieldSelectionMouseListener.enable();          
    }


    public String getState() {
        return state;
    }

    public int getMaxNumFieldHighest() {
        return maxNumFieldHighest;
    }

    public int getMaxNumFieldHigh() {
        return maxNumFieldHigh;
    }

    public int getMaxNumFieldMedium() {
        return maxNumFieldMedium;
    }

    public int getMaxNumFieldLow() {
        return maxNumFieldLow;
    }

    public int getMaxNumFieldNegligible() {
        return maxNumFieldNegligible;
    }

    /**
     * Returns the live list shared with the mouse listeners, not a copy; changes made through it
     * appear on the next repaint.
     */
    public ArrayList<FieldOfView> getSelectedFields() {
        return selectedFields;
    }

    public void showHotspot() {
        this.showHotspot = true;
    }

    public void hideHotspot() {
        this.showHotspot = false;
    }

    public void showOtherFields() {
        this.showOtherFields = true;
    }

    public void hideOtherFields() {
        this.showOtherFields = false;
    }

    /**
     * When both flags are false, none of these three predicates holds and paint draws no selected
     * fields.
     */
    public final boolean isShowingHotspotOnly() {
        return showHotspot && !showOtherFields;
    }

        public boolean isShowingOtherFieldsOnly() {
        return !showHotspot && showOtherFields;
    }
    public boolean isShowingAllFields() {
        return showHotspot && showOtherFields;
    }

    /**
     * Sets the Ki67 level that the add listener assigns to the fields it creates next; the Highest
     * variant below maps to HOT_SPOT.
     */
    public void setKi67SelectionState(FieldOfView.Ki67State ki67State) {
        addFieldSelectionMouseListener.setKi67SelectionState(ki67State);
    }

    public void setKi67SelectionStateToHighest() {
        addFieldSelectionMouseListener.setKi67SelectionState(FieldOfView.Ki67State.HOT_SPOT);
    }    

    public void setKi67SelectionStateToHigh() {
        addFieldSelectionMouseListener.setKi67SelectionState(FieldOfView.Ki67State.HIGH);
    }

    public void setKi67SelectionStateToMedium() {
        addFieldSelectionMouseListener.setKi67SelectionState(FieldOfView.Ki67State.MEDIUM);
    }

    public void setKi67SelectionStateToLow() {
        addFieldSelectionMouseListener.setKi67SelectionState(FieldOfView.Ki67State.LOW);
    }

    public void setKi67SelectionStateToNegligible() {
        addFieldSelectionMouseListener.setKi67SelectionState(FieldOfView.Ki67State.NEGLIGIBLE);
    }

    public void setLoadInProgress(boolean status) {
        loadInProgress = status;
    }

    public boolean isLoadInProgress() {
        return loadInProgress;
    }
    /**
     * Polls loadInProgress every 500 ms and repaints, which drives the progress bar, until
     * endLoadingWaitImage clears the flag. An interrupt only cuts one sleep short; the loop then
     * checks the flag again.
     */
    private class DrawWaitImageThread extends Thread {

        FieldSelectorPanel fieldSelectorPanel;

        DrawWaitImageThread(FieldSelectorPanel fieldSelectorPanel) {
            this.fieldSelectorPanel = fieldSelectorPanel;
        }

        @Override
        public void run() {
            while (fieldSelectorPanel.isLoadInProgress()) {
                fieldSelectorPanel.repaint();
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * The flag is set before the thread starts; otherwise run would see false and exit at once.
     * Each call starts a fresh thread and resets the bar to zero.
     */
    public void startLoadingWaitImage() {
        setLoadInProgress(true);
        this.revalidate();
        this.repaint();
        waitImageThread = new DrawWaitImageThread(this);
        waitImageCycle = 0;
        waitImageThread.start();

    }

    /**
     * Precondition: startLoadingWaitImage was called, so waitImageThread exists. join blocks the
     * caller for up to about one 500 ms sleep until the thread sees the cleared flag, and the
     * final repaint then draws the image instead of the bar.
     */
    public void endLoadingWaitImage() {
        setLoadInProgress(false);
        try {
            waitImageThread.join();
        } catch (InterruptedException ex) {
        }
        this.revalidate();
        this.repaint();
    }

    public FieldOfView getPreviewField() {
        return previewField;
    }

    /**
     * Only stores the values; the caller must repaint to show the change.
     */
    public void setPreviewField(FieldOfView previewField, boolean badPreview) {
        this.previewField = previewField;
        this.badPreview = badPreview;
    }

    /**
     * Marks every current, unscored field as SCORED so that paint draws it dashed, and repaints
     * only if at least one field changed.
     */
    public void setCurrentFieldOfViewToScoringStateScored() {
        boolean needRepaint = false;
        for (FieldOfView f : selectedFields) {
            if (f.isCurrentViewing() && !f.isScored()) {
                f.setScoringState(FieldOfView.ScoringState.SCORED);
                needRepaint = true;
            }
        }
        if (needRepaint) {
            this.repaint();
        }
    }

    /**
     * The break right after remove is needed, because continuing a for-each loop over a list that
     * was just modified throws ConcurrentModificationException. Only the first current-viewing
     * field is removed.
     */
    public void removeCurrentViewingField() {
        for (FieldOfView f : selectedFields) {
            if (f.isCurrentViewing()) {
                selectedFields.remove(f);
                repaint();
                break;
            }
        }
    }

    /**
     * Compares exact counts per level, not minimums, and skips hidden groups. Example: with
     * showHotspot false, showOtherFields true and limits 2,2,2,2, two HIGH, two MEDIUM, two LOW
     * and one NEGLIGIBLE give false, and adding a second NEGLIGIBLE gives true.
     */
    public boolean isAllFieldsSelected() {
        int numHighest = 0, numHigh = 0, numMedium = 0, numLow = 0, numNegligible = 0;
        for (FieldOfView f : selectedFields) {
            switch (f.getKi67State()) {
                case HOT_SPOT:
                    numHighest++;
                    break;
                case HIGH:
                    numHigh++;
                    break;
                case MEDIUM:
                    numMedium++;
                    break;
                case LOW:
                    numLow++;
                    break;
                case NEGLIGIBLE:
                    numNegligible++;
                    break;

            }
        }

        boolean allFieldSelected = true;
        if (showHotspot && (numHighest != maxNumFieldHighest)) {
            allFieldSelected = false;
        }
        if (showOtherFields && (numHigh != maxNumFieldHigh || numMedium != maxNumFieldMedium || numLow != maxNumFieldLow || numNegligible != maxNumFieldNegligible)) {
            allFieldSelected = false;
        }
        return allFieldSelected;
    }

    /**
     * Reparses the original string into a new list and hands it to both listeners, which would
     * otherwise keep editing the old list; both listeners must exist, so addListeners must have
     * run in the selecting state.
     */
    public void resetSelections() throws FieldSelectionParamStringParseException{
        initializeFieldSelection(this.originalFieldSelectionParamString);
        addFieldSelectionMouseListener.setSelectedFields(selectedFields);
        selectFieldSelectionMouseListener.setSelectedFields(selectedFields);        
        repaint();
    }

    /**
     * Built from the current list, so the string reflects every edit made since construction or
     * the last reset.
     */
    public String getfieldSelectionParamString() {
        FieldSelectionParamStringParser parser = new FieldSelectionParamStringParser(selectedFields);
        return parser.generateFieldSelectionParamString();
    }

    public String getOriginalFieldSelectionParamString() {
        return originalFieldSelectionParamString;
    }    

    /**
     * Draws either the loading bar or the image with overlays. In the main view, fields are drawn
     * in list order, but the current viewing field is held back and drawn after all others, with
     * the preview field on top. The main view skips fields outside viewWindow, while the thumbnail
     * marks every field of a shown group.
     */
    public void paint(Graphics g) {
        if (loadInProgress) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, super.getPanelWidth(), super.getPanelHeight());

            g.setColor(Color.BLACK);
            g.setFont(new Font("Dialog", Font.BOLD, 10));
            g.drawString("Loading ...", 10, super.getPanelHeight() / 2);
            waitImageCycle++;
            // Bar length is panelWidth/100 in integer steps times the cycle: on a 400-pixel panel
            // each step is 4 pixels, so cycle 25 draws 100 pixels, and panels narrower than 100
            // pixels get a zero-length bar.
            g.fillRect(10, super.getPanelHeight() / 2 + 20, super.getPanelWidth() / 100 * (waitImageCycle % 100), 10);
        } else {
            drawImage(g);
            if (showFieldSelection) {
                FieldOfView currentSelectedField = null;                
                for (FieldOfView field : selectedFields) {
                    // A field is drawn only if its group (hotspot or other) is shown and it lies
                    // inside the current view window.
                    if (((field.isHotspot() && showHotspot) || (!field.isHotspot() && showOtherFields)) && field.inView(viewWindow)) {
                        if(field.isCurrentViewing())
                        {
                            currentSelectedField = field;
                        }
                        else{
                            drawField(g, field);
                        }
                    }
                }
                //the current viewing field is drawn last, on top of the others
                if(currentSelectedField != null)
                {
                    drawField(g, currentSelectedField);
                }
                if (previewField != null) {
                    drawField(g, previewField);
                }
            }

            if (showThumbnail) {
                drawThumbnail(g);

                if (showFieldSelection) {
                    for (FieldOfView field : selectedFields) {
                        if ((field.isHotspot() && showHotspot) || (!field.isHotspot() && showOtherFields)) {
                            drawFieldOnThumbnail(g, field);
                        }
                    }
                }
            }

            helpButton.setVisible(true);//these two buttons need to be visible every time the panel is painted
            showHideThumbnailButton.setVisible(true);//these two buttons need to be visible every time the panel is painted
            repaintButtons();//repaint the buttons again, otherwise they may be drawn underneath the drawn thumbnail and fields.
        }
    }
        /**
         * Maps each Ki67 level to its outline colour; the same colour is used for main-view and
         * thumbnail circles, and gray marks any level not listed.
         */
        public Color getCircleColor(FieldOfView.Ki67State ki67State) {
        Color amountToColor;
        switch (ki67State) {
            case HOT_SPOT:
                amountToColor = Color.RED;
                break;
            case HIGH:
                amountToColor = Color.ORANGE;
                break;
            case MEDIUM:
                amountToColor = Color.YELLOW;
                break;
            case LOW:
                amountToColor = Color.GREEN;
                break;
            case NEGLIGIBLE:
                amountToColor = Color.BLACK;
                break;
            default:
                amountToColor = Color.GRAY;
                break;
        }
        return amountToColor;
    }

    /**
     * Every label is padded to eight characters, so in a monospaced font all labels have the same
     * width; drawField relies on this when it sizes the font from the label length.
     */
    public String getCircleTextEvenSpaced(FieldOfView.Ki67State ki67State) {
        String labelText = null;
        switch (ki67State) {
            case HOT_SPOT:
                labelText = "HOT-SPOT";
                break;
            case HIGH:
                labelText = "HIGH    ";
                break;
            case MEDIUM:
                labelText = "MEDIUM  ";
                break;
            case LOW:
                labelText = "LOW     ";
                break;
            case NEGLIGIBLE:
                labelText = "NEGATIVE";
                break;
            default:
                labelText = "UNKNOWN ";
                break;
        }

        return labelText;
    }

    /**
     * Integer pair for label offsets, counted in tenths of the drawn circle size.
     */
    private class Xy {

        int x;
        int y;

        Xy(int x, int y) {
            this.x = x;
            this.y = y;
        }

        int getX() {
            return x;
        }

        int getY() {
            return y;
        }
    }

    //recursively shift the label of a field that nearly overlaps an earlier field in the list, one step further than that field's label
    private Xy getFieldDeltaTextXY(FieldOfView field) {
        // This is -1 when the field is not in the list, as for the preview field; the loop then
        // does not run and the offset is (0, 0).
        int indexOfInputField = selectedFields.indexOf(field);
        // Two centres count as near when both axis differences are below a quarter of this field's
        // diameter: with diameter 2000 the threshold is 500, so a field 300 to the right of and
        // 400 below an earlier one is near it.
        int threshold = field.getDiameter() / 4;
	int deltaX = 0;
	int deltaY = 0;

        FieldOfView closestFieldOfView = null;
        // Only earlier fields are checked, and the last near one in list order wins; the recursive
        // call is always on a lower index, so recursion ends.
        for(int i=0; i < indexOfInputField; i++)
        {
            FieldOfView f = selectedFields.get(i);
            deltaX = field.getX() - f.getX();
            deltaY = field.getY() - f.getY();            
            if(Math.abs(deltaX) < threshold && Math.abs(deltaY) < threshold)
            {
                closestFieldOfView = f;                        
            }
        }

        if(closestFieldOfView == null)
        {
            return new Xy(0, 0);
        }
        deltaX = field.getX() - closestFieldOfView.getX();
        deltaY = field.getY() - closestFieldOfView.getY();

        Xy closestFieldOfViewXy = getFieldDeltaTextXY(closestFieldOfView);
        // On each axis the label steps one unit further from the neighbour than the neighbour's
        // own offset, and a zero delta steps positive. Example: neighbour offset (1, 1), with this
        // field left of and below it, gives (0, 2).
        return new Xy(deltaX < 0 ?  -1 + closestFieldOfViewXy.getX() : 1 + closestFieldOfViewXy.getX(),
                deltaY < 0 ?  -1 + closestFieldOfViewXy.getY() : 1 + closestFieldOfViewXy.getY());
    }

    private void drawField(Graphics g, FieldOfView field) {
        // Field coordinates and diameter are in full-resolution units: dividing by scaleToOriginal
        // converts them to the low-resolution image, and the projections map that into the zoomed
        // view. Subtracting half the diameter turns the centre into the top-left corner of the
        // circle's bounding box, and the border sizes shift it into the panel.
        int diameterRWTLowres = Math.round(field.getDiameter() / viewWindow.getScaleToOriginal());
        int x = leftRightBorderRectangleWidth + viewWindow.projectViewX(Math.round((field.getX() - field.getDiameter() / 2) / viewWindow.getScaleToOriginal()));
        int y = topBottomBorderRectangleHeight + viewWindow.projectViewY(Math.round((field.getY() - field.getDiameter() / 2) / viewWindow.getScaleToOriginal()));
        int shapeWidth = viewWindow.projectViewLength(diameterRWTLowres);
        int shapeHeight = viewWindow.projectViewLength(diameterRWTLowres);

        Xy deltaXyForLabel = getFieldDeltaTextXY(field);
	// Offsets are in tenths of the circle size: offset (1, -1) on a 50-pixel circle moves the
	// label 5 pixels right and 5 up from the circle's left edge at mid-height.
	int labelX = (x + Math.round(deltaXyForLabel.getX() * shapeWidth / 10));
	int labelY = ((y + shapeHeight/2) + Math.round(deltaXyForLabel.getY() * shapeHeight / 10)); 

        String label = " " + getCircleTextEvenSpaced(field.getKi67State()) + " ";

        //get font size
        Font currFont = g.getFont();
        // Ratio of point size to the width of 'A' in the current font, used to pick a font size
        // whose characters fill the circle's width.
        float charWidthCorrection = (float)currFont.getSize() / g.getFontMetrics().charWidth('A');

        //draw the rounded label background first, in gray

        //set color
        if(field.isCurrentViewing())
        {
            g.setColor(Color.GRAY);
        }
        else{
            g.setColor(Color.LIGHT_GRAY);            
        }
        // The label is always ten characters (eight plus two spaces), so with a ratio of 12/7 and
        // a 70-pixel circle the size is round(1.714*70/10) = 12.
        int actualFontSize = Math.round(charWidthCorrection * shapeWidth / label.length());
        int archWidthHeight = actualFontSize;
        // The box starts 1.2 font sizes above the baseline and is two font sizes tall. Its width
        // is about 0.56 font sizes per character for the trimmed text plus two, and its corners
        // are rounded by one font size.
        g.fillRoundRect(labelX, labelY - Math.round(actualFontSize * 1.2f), Math.round(actualFontSize * (getCircleTextEvenSpaced(field.getKi67State()).trim().length()+2) * 0.56f), 
                2 * actualFontSize, archWidthHeight, archWidthHeight);

        g.setColor(getCircleColor(field.getKi67State()));        

        Graphics2D g2 = (Graphics2D) g;
        // Saved so it can be restored at the end, because later drawing in paint uses the same
        // Graphics object.
        Stroke currentStroke = g2.getStroke();
        if (field.isScored()) {
            //dash lines
            g2.setStroke(new BasicStroke(LINE_THICKNESS, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{10f}, 0));
        } else {
            //solid lines    
            g2.setStroke(new BasicStroke(LINE_THICKNESS));
        }

        if (field.isPreviewing()) {
            if (badPreview) {
                // A thin dashed stroke marks a preview the caller flagged as bad; it replaces the
                // scored/unscored stroke for both the crosshair and the circle.
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{10f}, 0));
            }
            g.drawLine(x, y + shapeWidth / 2, x + shapeWidth, y + shapeWidth / 2);
            g.drawLine(x + shapeWidth / 2, y, x + shapeWidth / 2, y + shapeHeight);
        } else if (field.isCurrentViewing()) {
            // The current viewing field gets a second circle 5 pixels outside the first on every
            // side.
            g.drawOval(x - DOUBLE_CIRCLE_DELTA, y - DOUBLE_CIRCLE_DELTA, shapeWidth + 2 * DOUBLE_CIRCLE_DELTA, shapeHeight + 2 * DOUBLE_CIRCLE_DELTA);
        }
        g.drawOval(x, y, shapeWidth, shapeHeight);

        if (field.isCurrentViewing()) {
            g.setFont(new Font("Monospaced", Font.BOLD, actualFontSize));
        } else {
            g.setFont(new Font("Monospaced", Font.PLAIN, actualFontSize));
        }
        g.drawString(label, labelX, labelY);
        // Restored so that later labels and the button repaint start from the original font, which
        // the size calculation above also reads.
        g.setFont(currFont);

        g2.setStroke(currentStroke);

    }

    /**
     * Uses the same full-resolution to low-resolution conversion as drawField, but projects into
     * thumbnail coordinates and scales by the thumbnail scale; only the coloured outline is drawn,
     * with no label and no stroke change.
     */
    private void drawFieldOnThumbnail(Graphics g, FieldOfView field) {
        int diameterRWTThumbnail = Math.round(field.getDiameter() / viewWindow.getScaleToOriginal() * thumbnailWindow.getScale());
        int x = thumbnailWindow.projectRealX(Math.round((field.getX() - field.getDiameter() / 2) / viewWindow.getScaleToOriginal()));
        int y = thumbnailWindow.projectRealY(Math.round((field.getY() - field.getDiameter() / 2) / viewWindow.getScaleToOriginal()));
        g.setColor(getCircleColor(field.getKi67State()));
        g.drawOval(x, y, diameterRWTThumbnail, diameterRWTThumbnail);

    }

    //asks the page to display the nuclei counter for the hotspot field
    public void triggerHotspotNucleiCounterWhenShowingHotspotOnly() {
        // Runs only with a JavaScript bridge and outside the selecting state, and makes one call
        // per HOT_SPOT field: a field at (3000, 4000) with diameter 2000 evaluates the function
        // name followed by "(3000, 4000, 2000)".
        if (jso != null && !getState().equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
            for (FieldOfView field : selectedFields) {
                if (field.getKi67State() == FieldOfView.Ki67State.HOT_SPOT) {
                        jso.eval(FieldSelectorConstants.JS_FUNCTION_NAME_DISPLAY_NUCLEI_COUNTER + "(" + field.getX() + ", " + field.getY() + ", " + field.getDiameter() + ")");
                }
            }
        }                

    }      

    /**
     * Standalone demo: builds a selecting-state panel from an image URL (the first argument or a
     * default) and a sample parameter string, attaches listeners without a JavaScript bridge and
     * shows it in a 400 by 400 window. Parse errors and other exceptions are only printed.
     */
    public static void main(String[] args) {
        int width = 400;
        int height = 400;

        System.out.println("process testing ...");
        try {
            FieldSelectorPanel fsp = new FieldSelectorPanel(args.length > 0 ? args[0] : "http://imagehost.example/images/sample_lowres_view.jpg", width, height, 16, 
                    "3822x4856y2000pp0no_13474x4347y2000pp1no_3563x16981y2000pp2ns_6164x20418y2000pp4no_13299x16828y2000pp3cs",
                    2000, FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING, 20, 2, 2, 2, true, true);

            // Must come before setKi67SelectionStateToHigh, which uses the add listener created
            // here.
            fsp.addListeners(null);
            fsp.setDebug(false);
            fsp.setKi67SelectionStateToHigh();


            JFrame frame = new JFrame("Field selector");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            fsp.setPreferredSize(new Dimension(width, height));

            frame.setContentPane(fsp);
            frame.pack();
            frame.setVisible(true);


        } catch (FieldSelectionParamStringParseException ex) {
            System.err.println(ex);
        } catch (Exception e) {
            System.err.println(e);
        }
    }    

}

package ca.ubc.gpec.fieldselector;

import ca.ubc.gpec.fieldselector.listener.ViewMouseListener;
import ca.ubc.gpec.fieldselector.model.TextMessage;
import ca.ubc.gpec.fieldselector.model.ThumbnailWindow;
import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 
 * This class provides basic zoom in, zoom out and pan functionality as well as
 * a thumbnail functionality. It also draws text messages on the view window.
 * 
 * The image size is width by height pixel but the actual image to be displayed
 * is scaled by scaleToOriginal compared to original non-scaled image pixel size
 * 
 **/

public class ZoomPanPanel extends JPanel {
	private Image image;
	private int panelWidth;
	private int panelHeight;
	private int imageWidth;
	private int imageHeight;
	protected int topBottomBorderRectangleHeight;
	protected int leftRightBorderRectangleWidth;
	protected ViewWindow viewWindow;
	private ArrayList<TextMessage> textMessages;

	private boolean debug = false;

    private final static int THUMBNAIL_BOX_LINE_THICKNESS = 2;
	private final static float THUMBNAIL_RATIO = 0.3f;
	protected ThumbnailWindow thumbnailWindow;

	protected JButton showHideThumbnailButton;
	protected boolean showThumbnail = true;

	protected JButton helpButton;
	protected String helpText;

	protected JButton zoomInButton, zoomOutButton;

	private void initialize(int panelWidth, int panelHeight,
			float scaleToOriginal, boolean readOnly) {
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		debug = false;
		// Wrapping the image in an ImageIcon waits for it to load, so the sizes read next are the
		// loaded size; they are -1 if loading fails.
		ImageIcon icon = new ImageIcon(this.image);

		this.imageWidth = icon.getIconWidth();
		this.imageHeight = icon.getIconHeight();
		// Start at the smaller of the two panel/image ratios so the whole image fits. Example: a
		// 500x500 panel and a 2000x1000 image give min(0.25, 0.5) = 0.25.
		viewWindow = new ViewWindow(0, 0, this.panelWidth, this.panelHeight,
				this.imageWidth, this.imageHeight, Math.min(
						(float) panelWidth / this.imageWidth,
						(float) panelHeight / this.imageHeight),
				scaleToOriginal);

		// Thumbnail width is 30% of the panel width and its height keeps the image aspect ratio.
		// Example: 500 wide with a 2000x1000 image gives 150x75.
		int thumbnailWindowWidth = Math.round(panelWidth * THUMBNAIL_RATIO);
		int thumbnailWindowHeight = Math.round(panelWidth * THUMBNAIL_RATIO
				* imageHeight / imageWidth);

		thumbnailWindow = new ThumbnailWindow(viewWindow, thumbnailWindowWidth,
				thumbnailWindowHeight);

		textMessages = new ArrayList<TextMessage>();

        zoomInButton = new JButton("+");
        add(zoomInButton);
        zoomOutButton = new JButton("-");
        add(zoomOutButton);
        
        showHideThumbnailButton = new JButton("hide thumbnail");
        add(showHideThumbnailButton);

        helpButton = new JButton("?");
        add(helpButton);        
        helpText = "pan: mouse-drag" + "\n" + "zoom in/out:" + "\n" + "         +/- button OR" +
                "\n" + "         scroll up/down" + "\n";


		// One listener instance takes motion, button and wheel events, so drag panning and wheel
		// zooming act on the same viewWindow.
		ViewMouseListener viewMouseListener = new ViewMouseListener(this.viewWindow, this);

		this.addMouseMotionListener(viewMouseListener);
		this.addMouseListener(viewMouseListener);
		this.addMouseWheelListener(viewMouseListener);

		showHideThumbnailButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag and the button label are switched together so the label always names
				// the next action.
				if (showThumbnail) {
					showThumbnail = false;
					showHideThumbnailButton.setLabel("show thumbnail");
				} else {
					showThumbnail = true;
					showHideThumbnailButton.setLabel("hide thumbnail");
				}
				ZoomPanPanel.this.repaint();
			}
		});
		
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(ZoomPanPanel.this, helpText);
			}
		});
		
        zoomInButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button steps by 4 where zoomIn() steps by 1. The zoom-in direction uses the
                // negative sign in both.
                viewWindow.changeMagnification(-4.0f);
                ZoomPanPanel.this.repaint();
            }
        });
		
        zoomOutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewWindow.changeMagnification(4.0f);
                ZoomPanPanel.this.repaint();
            }
        });
	}

	/**
	 * 
	 * @param imageURL
	 *            URL of the image to be loaded
	 * @param panelWidth
	 *            width taken up on html page
	 * @param panelHeight
	 *            height taken up on html page
	 * 
	 */
	public ZoomPanPanel(String imageURL, int panelWidth, int panelHeight,
			float scaleToOriginal, boolean readOnly) {

		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.debug = false;
		if (imageURL == null) {
			imageURL = "java.jpg";
		}
		try {
			URL url = new URL(imageURL);
			this.image = Toolkit.getDefaultToolkit().getImage(url);
		} catch (MalformedURLException e) {
			// not a URL, e.g. the default bare file name: load it as a file
			this.image = Toolkit.getDefaultToolkit().getImage(imageURL);
		}
		initialize(panelWidth, panelHeight, scaleToOriginal, readOnly);
	}

	/**
	 * 
	 * @param image
	 *            image to be used
	 * @param panelWidth
	 *            width taken up on html page
	 * @param panelHeight
	 *            height taken up on html page
	 * 
	 */
	public ZoomPanPanel(Image image, int panelWidth, int panelHeight,
			float scaleToOriginal, boolean readOnly) {
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.debug = false;
		this.image = image;
		initialize(panelWidth, panelHeight, scaleToOriginal, readOnly);
	}

	/**
	 * Zoom in
	 */
	public void zoomIn() {
		this.viewWindow.changeMagnification(-1f);
		this.repaint();
	}

	/**
	 * Zoom out
	 */
	public void zoomOut() {
		this.viewWindow.changeMagnification(1f);
		this.repaint();
	}

	/**
	 * reset zoom to 1.
	 */
	public void zoomOne() {
		this.viewWindow.changeMagnificationToOne();
		this.repaint();
	}

	/**
	 * Fit the Zoom to the whole image.
	 */
	public void zoomFit() {
		this.viewWindow.changeMagnificationToFitWindow();
		this.repaint();
	}

	/**
	 * move the scrollX value
	 */
	public void moveX(int value) {
		this.viewWindow.move(value, 0);
		this.repaint();
	}

	/**
	 * move the scrollY value
	 */
	public void moveY(int value) {
		this.viewWindow.move(0, value);
		this.repaint();
	}

	/**
	 * add text message to the list of text messages to be drawn.
	 * 
	 * @param textMessage
	 *            text message to be added
	 */
	public void addTextMessage(TextMessage textMessage) {
		this.textMessages.add(textMessage);
	}
    
    public void removeTextMessage(TextMessage textMessage) {
        this.textMessages.remove(textMessage);
    }

	private void drawTextMessage(Graphics g, TextMessage textMessage) {

		// A message with no newline still yields one element, so strArr[0] always exists.
		String[] strArr = textMessage.getMessage().split("\\n");

		g.setColor(Color.RED);
		g.setFont(new Font("Dialog", Font.BOLD, 16));

		// Width is estimated as character count times one character's width, not measured per
		// string, so it is approximate for proportional fonts.
		int totalTextHeight = strArr.length * g.getFontMetrics().getHeight();
		int totalTextWidth = strArr[0].length()
				* g.getFontMetrics().charWidth('a');

		for (int i = 1; i < strArr.length; i++) {
			totalTextWidth = Math.max(totalTextWidth, strArr[i].length()
					* g.getFontMetrics().charWidth('a'));
		}

		// Message coordinates are in original-image pixels. Dividing by scaleToOriginal maps them
		// onto the loaded image, e.g. x = 4000 with scale 4 gives 1000. The result is clamped so
		// the text starts no further left than 0 and does not run past the right edge.
		int realX = Math.min(Math.max(0, this.leftRightBorderRectangleWidth
				+ viewWindow.projectViewX(Math.round(textMessage.getX() / viewWindow.getScaleToOriginal())))
				, this.panelWidth - totalTextWidth);
		// drawString takes a baseline, so the block is lifted by its own height above the point
		// but never higher than totalTextHeight, which keeps the first line inside the panel.
		int realY = Math.max(totalTextHeight, this.topBottomBorderRectangleHeight
				+ viewWindow.projectViewY(Math.round(textMessage.getY() / viewWindow.getScaleToOriginal()))
				- totalTextHeight);

		for (int i = 0; i < strArr.length; i++) {
			g.drawString(strArr[i], realX, realY
					+ i * g.getFontMetrics().getHeight());
		}
	}

	/**
	 * Draw the image, the white borders around it and the text messages.
	 * 
	 * @param g
	 *            graphics object
	 */
	protected void drawImage(Graphics g) {
		int x1 = viewWindow.getX();
		int y1 = viewWindow.getY();
		int x2 = viewWindow.getX2();
		int y2 = viewWindow.getY2();
        
        // View size in panel pixels is the magnification times the visible source region. The
        // borders take half the leftover, e.g. panel 500 and view 400 give 50 on each side.
        int viewWidth = Math.round(viewWindow.getMagnification() * (x2 - x1));
        int viewHeight = Math.round(viewWindow.getMagnification() * (y2 - y1));

        // These border sizes are read by drawTextMessage, so they must be set before the text loop
        // at the end of this method.
        this.topBottomBorderRectangleHeight = Math.round((panelHeight - viewHeight) / 2);
        this.leftRightBorderRectangleWidth = Math.round((panelWidth - viewWidth) / 2);
    
		// Scales the source rectangle (x1,y1)-(x2,y2) into the centred area; transparent pixels
		// are filled white.
		g.drawImage(image, leftRightBorderRectangleWidth, topBottomBorderRectangleHeight, panelWidth - leftRightBorderRectangleWidth, panelHeight - topBottomBorderRectangleHeight, x1, y1, x2, y2, Color.WHITE, this);

		g.setColor(Color.WHITE);
        
		// The borders are painted after the image so they cover anything drawn outside the view
		// area.
		g.fillRect(0, 0, panelWidth, topBottomBorderRectangleHeight);
		g.fillRect(0, topBottomBorderRectangleHeight + viewHeight, panelWidth, panelHeight); 
        g.fillRect(0, 0, leftRightBorderRectangleWidth, panelHeight);
		g.fillRect(leftRightBorderRectangleWidth + viewWidth, 0, panelWidth, panelHeight);

		for (TextMessage textMessage : textMessages)
			drawTextMessage(g, textMessage);
	}

	/**
	 * Draw the thumbnail. The thumbnail is defined by thumbnailWindow.
	 */
	protected void drawThumbnail(Graphics g) {
		// The whole image is drawn scaled into the top-right corner on a black background.
		g.drawImage(image, panelWidth - thumbnailWindow.getWidth(), 0,
				panelWidth, thumbnailWindow.getHeight(), 0, 0, imageWidth,
				imageHeight, Color.BLACK, this);

		g.setColor(Color.BLACK);
		int thumbnailRealX = panelWidth - thumbnailWindow.getWidth();
		int thumbnailRealY = 0;
		g.drawRect(thumbnailRealX, thumbnailRealY, thumbnailWindow.getWidth(),
				thumbnailWindow.getHeight());

		// One factor serves both axes because the thumbnail keeps the image aspect ratio. Example:
		// 150 / 2000 = 0.075.
		float thumbnailScaleFactor = (float) thumbnailWindow.getWidth()
				/ viewWindow.getImageWidth();
		int thumbnailViewWindowRealX = thumbnailRealX
				+ Math.round(viewWindow.getX() * thumbnailScaleFactor);
		int thumbnailViewWindowWidth = Math
				.round((viewWindow.getX2() - viewWindow.getX())
						* thumbnailScaleFactor);
		int thumbnailViewWindowRealY = thumbnailRealY
				+ Math.round(viewWindow.getY() * thumbnailScaleFactor);
		// thumbnailRealY is always 0, so this equals the scaled height.
		int thumbnailViewWindowHeight = thumbnailRealY
				+ Math.round((viewWindow.getY2() - viewWindow.getY())
						* thumbnailScaleFactor);

		// make the border thicker for the view window box in thumbnail
		Graphics2D g2 = (Graphics2D) g;
		// Save and restore the stroke so later painting with this Graphics keeps its original line
		// width.
		Stroke current = g2.getStroke();
	    g2.setStroke(new BasicStroke(THUMBNAIL_BOX_LINE_THICKNESS));
		g.drawRect(thumbnailViewWindowRealX, thumbnailViewWindowRealY,
				thumbnailViewWindowWidth, thumbnailViewWindowHeight);
        g2.setStroke(current);
	}

	/**
	 * in case apps change the button properties, need to repaint the button.
	 */
	public void repaintButtons() {
		helpButton.repaint();
		showHideThumbnailButton.repaint();
		zoomInButton.repaint();
		zoomOutButton.repaint();
	}

	/**
	 * Draws the view window as specified in the viewWindow and the thumbnail component.
	 */
	public void paint(Graphics g) {
		// paint() is overridden without calling super.paint, so the child buttons are not painted
		// by Swing here; repaintButtons() below redraws them on top.
		drawImage(g);
		
		if (this.showThumbnail) {
			drawThumbnail(g);
		}
	
        // in case java script ask for customize button
		this.helpButton.setVisible(true);
		this.showHideThumbnailButton.setVisible(true);

		this.repaintButtons();
	}

        
	/**
	 * Turn on/off debug option.
	 * @param debug true for on, otherwise off.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	ViewWindow getViewWindow() {
		return viewWindow;
	}

	public int getPanelWidth() {
		return panelWidth;
	}

	public int getPanelHeight() {
		return panelHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Demo: opens a 500x500 frame with scaleToOriginal 4 on the image at args[0], if given.
	 */
	public static void main(String[] args) {
		int width = 500;
		int height = 500;
		System.out.println("process testing ...");
		try {
			ZoomPanPanel zpp = new ZoomPanPanel(
					args.length > 0 ? args[0] : "http://images.example/slides/sample_lowres_view.jpg",
					width, height, 4, false);
			zpp.setDebug(false);
			JFrame f = new JFrame("Zoom pan pane;");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			zpp.setPreferredSize(new Dimension(width, height));
			f.setContentPane(zpp);
			f.pack();
			f.setVisible(true);
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}

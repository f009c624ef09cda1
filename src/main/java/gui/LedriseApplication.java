/*
 * An interactive editor for LED profiles. A window shows a 24-hour grid on which the user clicks
 * and drags points for four colour channels, and each channel's points are drawn as a curve. Mouse
 * handlers turn pixels into a timestamp index and a value with the four mapping methods, then
 * write them into the profile. Each repaint rebuilds every channel's curve and hands its polygon
 * to the profile, which computes the binary values that saving writes to a file. Two instances
 * take part: the one built in main owns the frame, menu and dialog, and the one built in
 * getJContentPane is the visible canvas. Both see the same profile and selected channel through
 * static fields.
 */
package gui;

import curves.NatCubic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import misc.LedProfile;
import misc.LedriseLogger;

public class LedriseApplication extends Canvas implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Only the frame-owning instance sets this field; it points to the canvas instance that is
	 * actually displayed.
	 */
	private LedriseApplication myCanvas = null ;
	private JFrame jFrame = null ;
	private JPanel jContentPane = null ;
	private JMenuBar jJMenuBar = null ;
	private JMenu fileMenu = null ;
	private JMenuItem newMenuItem = null ;
	private JPanel newContentPane = null;
	private JDialog newDialog = null;
	private JLabel profileNamelabel = null ;
	private JPanel buttonPanel= null ;
	private JRadioButton r_button = null;
	private JRadioButton g_button= null ;
	private JRadioButton b_button= null ;
	private JRadioButton w_button= null ;
	private JMenuItem openMenuItem = null ;
	private JMenuItem saveMenuItem = null ;
	private JMenuItem exitMenuItem = null ;
	// 0=R, 1=G, 2=B, 3=W
	private static int current_colorChannel = LedProfile.INDEX_RED ;
	/**
	 * Static and shared by both instances; while it is null the mouse handlers do nothing and
	 * repaint draws only the grid.
	 */
	private static LedProfile ledProfile = null ;
	private static final String fileSuffix= ".lrp";

	/**
	 * Used twice: as the pixel tolerance for hitting a point in mousePressed, and as the point
	 * size passed to each NatCubic curve.
	 */
	private int pointSize = 6 ;
	// this saves the last timestamp a point was moved to
	private int draggedTimestamp = -1 ;
	/**
	 * Set by mousePressed when a point is hit and cleared by mouseReleased; mouseDragged moves a
	 * point only while it is true.
	 */
	private boolean dragging = false ;

	private int appWidth = 800;
	private int appHeight= 300;


	/**
	 * The logger is constructed before the first LedriseLogger.log call. The GUI is then built on
	 * the Swing event dispatch thread through invokeLater.
	 */
	public static void main(String[] args) {
		new LedriseLogger();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LedriseLogger.log.debug("Application started");
				LedriseApplication application = new LedriseApplication();
				application.getJFrame().setVisible(true);
			}
		});


	}

	@Override
	public void paint(Graphics g) {
		// Drawing happens in the overridden repaint, so every AWT paint request redraws the grid
		// and curves.
		super.paint(g);
		repaint();		
	}

	@Override
	public void repaint() {
		// getGraphics returns null while the canvas is not displayable, so nothing can be drawn
		// yet.
		Graphics g = this.getGraphics();
		if(g == null){
			LedriseLogger.log.debug("g IS NULL! !!!");
			return;
		}
		g.clearRect(0, 0, getWidth(), getHeight());
		this.setBackground(Color.black);
		// draw 23 (size changes to fit width) sections
		int fontsize_percentages= Math.round(getHeight()/23.4711f);
		int fontsize_hours	= Math.round(getWidth() /66.4711f);
		// Draws 23 lines at i/24 of the width, e.g. i=12 at x=400 on an 800-pixel canvas, each
		// labelled with its hour.
		for(int i=1; i<24; i++){
			// vertical gridlines
			int x = (int) (i/24.0f*getWidth());
			g.setColor(Color.gray);
			g.drawLine(x, 0, x, getHeight());
			g.setFont(new Font("Times New Roman", Font.BOLD | Font.ITALIC , fontsize_hours));
			g.setColor(Color.white);
			g.drawString(i+"h", x-7, getHeight()-3);
		}
		// Draws nine lines at tenths of the height, labelled from 90% at the top down to 10%, on
		// both the left and right edges.
		for(int i=1; i<10; i++){
			// horizontal gridlines
			int y = (int) (i/10.0f*getHeight());
			g.setColor(Color.gray);
			g.drawLine(0, y, getWidth(), y);
			g.setFont(new Font("Times New Roman", Font.BOLD | Font.ITALIC , fontsize_percentages));

			g.setColor(Color.white);
			// The expression is evaluated left to right as int then String: 10-1 gives 9, then
			// "90%".
			g.drawString(10-i+"0%", (int)(fontsize_percentages/3.0f), y);

			g.setFont(new Font("Times New Roman", Font.BOLD | Font.ITALIC , fontsize_percentages));

			g.setColor(Color.white);
			g.drawString((10-i)+"0%", getWidth()-fontsize_percentages*2, y);
		}

		// if there is a valid profile
		if(ledProfile != null ){

			// draw connecting lines
			for(int channel=0; channel<LedProfile.NUM_CHANNELS; channel++){
				// Rebuilt from scratch on every repaint, so the curve always matches the profile's
				// current values and the canvas size.
				NatCubic curve = new NatCubic(ledProfile.getColor(channel), pointSize);


				// Points are added in ascending timestamp order, so the curve runs from left to
				// right; entries at NO_VALUE or below are skipped.
				for(int tsIndex=0; tsIndex<LedProfile.TIMESTAMPS_MAX; tsIndex++){
					if(ledProfile.getValue(channel, tsIndex) > LedProfile.NO_VALUE){
						// add valid point to curve
						int x = timestampIndexToX(tsIndex);
						int y = valueToY(ledProfile.getValue(channel, tsIndex));
						LedriseLogger.log.info("PAINT-"+channel+": Ts "+tsIndex+": ("+x+","+y+")/("+this.getWidth()+","+this.getHeight()+").");

						curve.addPoint(x, y);
					}
				}

				// draw interconnecting lines between points
				curve.paint(g);

				// calculate binary values => result will be inside the LedProfile-Object and can be saved to a file
				Polygon p = curve.getPolygon();
				// The binary values are recomputed on every repaint with the present canvas size,
				// so a resize changes what is saved.
				if(p != null)
					ledProfile.computeBinaryValues(channel, getWidth(), getHeight(), p);

			}


		}		

	}

	/**
	 * Truncates toward zero, e.g. x=400 on a width of 800 gives half of TIMESTAMPS_MAX, rounded
	 * down.
	 */
	private int xToTimestampIndex(int x){

		float x_ratio = (float)x/(this.getWidth()); 
		// Range: 0-127, mapped to gui-width 
		return (int) (x_ratio * LedProfile.TIMESTAMPS_MAX);
	}

	/**
	 * Inverse of xToTimestampIndex; truncation means a round trip can land a pixel or so left of
	 * the original x.
	 */
	private int timestampIndexToX(int tsIndex){
		float x_ratio = (float)tsIndex/(LedProfile.TIMESTAMPS_MAX);
		return (int) (x_ratio * (this.getWidth()));
	}
	private int yToValue(int y){
		// Y grows downward, so the ratio is flipped: y=50 on a height of 250 gives 1-0.2 = 0.8,
		// i.e. 80% of MAX_VALUE.
		float y_ratio = 1.0f- ( (float)y/(this.getHeight()) );
		// Range: 0-65535
		return (int) (y_ratio * (LedProfile.MAX_VALUE));
	}
	/**
	 * Inverse of yToValue; MAX_VALUE maps to y=0 and 0 maps to the bottom edge.
	 */
	private int valueToY(int channelValue){

		float y_ratio = 1.0f- ( (float)channelValue/(LedProfile.MAX_VALUE) );
		return (int) (y_ratio * ( this.getHeight()));
	}
	@Override
	public void mousePressed(MouseEvent e){
		// While a drag is running, further presses are ignored so the dragged index is not
		// replaced.
		if(ledProfile == null || (dragging == true))
			return;

		int newX = e.getX();
		int newY = e.getY();

		// negative values are invalid, just fix that
		if(newX < 0)
			newX = 0;
		if(newY < 0)
			newY = 0;

		// too big values are also invalid
		if(newX > this.getWidth())
			newX = this.getWidth();
		if(newY > this.getHeight())
			newY = this.getHeight();

		// The loop does not stop at the first hit, so if several points lie within pointSize, the
		// one with the highest index is dragged.
		for(int channel=0; channel<LedProfile.NUM_CHANNELS; channel++){
			for (int tsIndex = 0 ; tsIndex < LedProfile.TIMESTAMPS_MAX; tsIndex++) {

				// Only points of the selected channel are hit, since the drag edits
				// current_colorChannel at the hit index.
				if(channel == current_colorChannel && ledProfile.getValue(channel, tsIndex) > LedProfile.NO_VALUE){
					// check if the current point is inside of the square marked by the point

					int checkX = timestampIndexToX(tsIndex);
					int checkY = valueToY(ledProfile.getValue(channel, tsIndex));
					// A hit is a square of 2*pointSize+1 pixels centred on the point's drawn
					// position.
					if(  (Math.abs(newX - checkX) <= pointSize) && (Math.abs(newY - checkY) <= pointSize)  ) {
						dragging = true ;
						draggedTimestamp = tsIndex;
						LedriseLogger.log.debug("CATCHED a new draggedTimestamp with "+ (current_colorChannel)+"-color: "+draggedTimestamp);

					}
				}
			}
		}

	}


	@Override
	public void mouseDragged(MouseEvent e) {

		// Drags that did not start on an existing point of the selected channel are ignored.
		if(ledProfile == null || (dragging == false))
			return;


		int newX = e.getX();
		int newY = e.getY();

		// negative values are invalid, just fix that
		if(newX < 0)
			newX = 0;
		if(newY < 0)
			newY = 0;

		// too big values are also invalid
		if(newX > this.getWidth())
			newX = this.getWidth();
		if(newY > this.getHeight())
			newY = this.getHeight();


		// remove old point
		ledProfile.setValue(current_colorChannel, draggedTimestamp, LedProfile.NO_VALUE);

		int newTimestamp = xToTimestampIndex(newX);
		int newValue = yToValue(newY);
		ledProfile.setValue(current_colorChannel, newTimestamp, newValue);
		LedriseLogger.log.debug("Added new DRAGGED "+(current_colorChannel)+"-Point at ("+newX+","+newY+")/("+this.getWidth()+","+this.getHeight()+") => tsIndex="+newTimestamp+",value="+newValue);	

		// Tracks the point's new index so the next drag event clears the right entry.
		draggedTimestamp = newTimestamp;
		this.repaint();


	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Ends the drag. The next press must hit a point again before dragging resumes.
		dragging = false;
		draggedTimestamp = -1;

	}


	@Override
	public void mouseClicked(MouseEvent e) {
		// The repaint keeps the grid visible even though no point can be added.
		if(ledProfile == null){
			LedriseLogger.log.warn("Painting a new point is not possible without a loaded profile!");
			this.repaint();
			return;
		}
		// Unlike press and drag, the coordinates are not clamped to the canvas here. Any existing
		// value at that index on the selected channel is replaced.
		int x = e.getX();
		int y = e.getY();
		int tsIndex = xToTimestampIndex(x);
		int value   = yToValue(y);
		ledProfile.setValue(current_colorChannel, tsIndex, value);
		LedriseLogger.log.debug("Added new "+(current_colorChannel)+"-Point at ("+x+","+y+")/("+this.getWidth()+","+this.getHeight()+") => tsIndex="+tsIndex+",value="+value);		
		LedriseLogger.log.debug(ledProfile.toString());
		this.repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	@Override
	public void mouseMoved(MouseEvent e) {
		//unused
	}
	/**
	 * Built once, lazily. Menu actions call it again as the parent for dialogs and get the same
	 * frame back.
	 */
	private JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame("ledrise TEST");

			jFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			jFrame.setJMenuBar(getJJMenuBar());
			jFrame.setSize(appWidth, appHeight);
			jFrame.setContentPane(getJContentPane());
			jFrame.setTitle("Application");
			repaint();

		}
		return jFrame;
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();

			jContentPane.setLayout(new BorderLayout());

			// A second instance becomes the drawn canvas and receives its own mouse events. With
			// BorderLayout.CENTER, the pane resizes it to fill the space left by the menu bar.
			myCanvas = new LedriseApplication();
			myCanvas.addMouseListener(myCanvas);
			myCanvas.addMouseMotionListener(myCanvas);
			myCanvas.setSize(appWidth, appHeight-50);
			myCanvas.createImage(appWidth, appHeight);

			jContentPane.add(myCanvas, BorderLayout.CENTER);

			jContentPane.requestFocusInWindow();
		}
		return jContentPane;
	}

	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getFileMenu());
			// The blank label only adds space between the menu and the profile name.
			jJMenuBar.add(new JLabel("             "));
			jJMenuBar.add(getProfileNameLabel());
			jJMenuBar.add(getButtonPanel());

		}
		return jJMenuBar;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel= new JPanel();
			buttonPanel.setLayout(new FlowLayout());		
			ButtonGroup group  = new ButtonGroup();
			// Red starts selected, which matches the initial value of current_colorChannel.
			r_button = addRadioButton(buttonPanel, group, "Red", true);	
			g_button = addRadioButton(buttonPanel, group, "Green", false);	
			b_button = addRadioButton(buttonPanel, group, "Blue", false);	
			w_button = addRadioButton(buttonPanel, group, "White", false);	
		}
		return buttonPanel;
	}
	/**
	 * Helper method to add a button to a container. 
	 * 
	 * @param buttonPanel The button is added to this container
	 * @param g The button is also added to this ButtonGroup
	 * @param buttonName The name of the button
	 * @param selected Whether this button is initially selected
	 * @return JRadioButton
	 */
	public JRadioButton addRadioButton(JPanel buttonPanel, ButtonGroup g, String buttonName, boolean selected ){
		JRadioButton button = new JRadioButton(buttonName, selected);

		// The listener compares the event source with the four button fields. These are assigned
		// from this method's return values, so they are already set by the time any click arrives.
		button.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent evt) {
				// color of graph
				Object source = evt.getSource();

				if(source == r_button){
					current_colorChannel = LedProfile.INDEX_RED;
					LedriseLogger.log.info("Current color changed to RED "+ledProfile);
				}else if(source == g_button){
					current_colorChannel = LedProfile.INDEX_GREEN;
					LedriseLogger.log.info("Current color changed to GREEN");
				}else if(source == b_button){
					current_colorChannel = LedProfile.INDEX_BLUE;
					LedriseLogger.log.info("Current color changed to BLUE");
				}else if(source == w_button){
					current_colorChannel = LedProfile.INDEX_WHITE;
					LedriseLogger.log.info("Current color changed to WHITE");
				}
			}
		});		
		g.add (button);

		buttonPanel.add(button);

		return button;
	}

	private JLabel getProfileNameLabel() {
		if (profileNamelabel == null) {
			profileNamelabel = new JLabel();


			profileNamelabel.setHorizontalAlignment(SwingConstants.RIGHT);
			// Decided once, when the label is first built. Later text and colour changes are made
			// directly in newProfile; loading a profile sets the text too.
			if(ledProfile == null || (ledProfile.getName() == null)){
				profileNamelabel.setBackground(new Color(0, 255, 0));
				profileNamelabel.setText("Create/open a label first!");
			}else{
				profileNamelabel.setBackground(new Color(255, 0, 0));
				profileNamelabel.setText("Current profile: "+ledProfile.getName());
			}
		}

		return profileNamelabel;
	}

	private JMenu getFileMenu() {
		if (fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText("Profile");
			fileMenu.add(getNewMenuItem() );
			fileMenu.add(getOpenMenuItem());
			fileMenu.add(getSaveMenuItem() );
			fileMenu.add(getExitMenuItem());
		}
		return fileMenu;
	}

	private JMenuItem getOpenMenuItem(){
		if (openMenuItem == null) {
			openMenuItem = new JMenuItem();
			openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK, true));	
			openMenuItem.setText("Load profile");

			openMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					FileDialog fd = new FileDialog(getJFrame(),
							"Load file ",
							FileDialog.LOAD);
					// Only files ending in .lrp are listed, where the platform's dialog honours
					// filename filters.
					fd.setFilenameFilter(new FilenameFilter() {
						@Override 
						public boolean accept(File dir, String name) 
						{ 
							return name.endsWith(fileSuffix); 
						} 
					} ); 
					fd.setVisible(true);

					// null if the user selected Cancel
					String selectedItem = fd.getFile();
					if(selectedItem != null){
						// Create LedProfile
						LedriseLogger.log.info("Opening "+selectedItem);
						
						File file = new File(fd.getDirectory() + File.separator
								+ fd.getFile());
						// Replacing the static profile changes what both instances see; the canvas
						// is then repainted to show it.
						ledProfile = null;
						ledProfile = new LedProfile(file);
						// save profile is now possible!
						saveMenuItem.setEnabled(true);
						profileNamelabel.setText("Current profile: "+ledProfile.getName());
						LedriseLogger.log.debug("After loading"+file+":"+ledProfile.toString());
						myCanvas.repaint();


					}
				}



			});
		}
		return openMenuItem;		
	}


	private JMenuItem getSaveMenuItem(){
		if (saveMenuItem == null) {
			saveMenuItem = new JMenuItem();
			saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK, true));	
			saveMenuItem.setText("Save profile");

			saveMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					LedriseLogger.log.info("getSaveMenuItem: Saving ledProfile...");
					FileDialog fd = new FileDialog(getJFrame(),
							"Save file to: ",
							FileDialog.SAVE);

					// Suggests the profile name plus .lrp. This needs a non-null profile, which
					// holds once saving has been enabled by the new or load action.
					fd.setFile(ledProfile.getName()+fileSuffix);
					
					
					fd.setFilenameFilter(new FilenameFilter() {
						@Override 
						public boolean accept(File dir, String name) 
						{ 
							return name.endsWith(fileSuffix); 
						} 
					} ); 
					fd.setVisible(true);

					// null if the user selected Cancel
					String selectedItem = fd.getFile();
					if(selectedItem != null){

						File file = new File(fd.getDirectory() + File.separator
								+ fd.getFile());
						ledProfile.saveProfile(file);

					}

				}
			});
		}
		// Evaluated once, when the menu bar is built and no profile exists yet, so saving starts
		// out disabled.
		if(ledProfile == null){
			LedriseLogger.log.info("getSaveMenuItem: ledProfile is null, no saving possible!");
			saveMenuItem.setEnabled(false);
		}else if(!ledProfile.isSavingPossible()){
			LedriseLogger.log.info("getSaveMenuItem: ledProfile has no valid binary values yet, no saving possible!");
			saveMenuItem.setEnabled(false);
		}
		else{
			saveMenuItem.setEnabled(true);
		}
		return saveMenuItem;		
	}

	private JMenuItem getNewMenuItem(){
		if (newMenuItem == null) {
			newMenuItem = new JMenuItem();

			newMenuItem.setText("New profile");
			newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK, true));			
			newMenuItem.addActionListener(new ActionListener()  {
				@Override
				public void actionPerformed(ActionEvent e)  {


					// The dialog is modal, so setVisible blocks until newProfile disposes it or
					// the user closes it.
					JDialog newDialog = getNewDialog();
					newDialog.pack();
					Point loc = getJFrame().getLocation();
					// Places the dialog 100 pixels right of and 30 pixels below the frame's
					// top-left corner.
					loc.translate(100, 30);
					newDialog.setLocation(loc);
					newDialog.setVisible(true);
				}

			});
		}
		return newMenuItem;	
	}


	private  JDialog getNewDialog(){
		if(newDialog == null){
			// Modal, so setVisible in the New menu action blocks until newProfile disposes the
			// dialog.
			newDialog = new JDialog(getJFrame(), true);
			newDialog.setTitle("Create a new new Profile");
			newDialog.setContentPane(getNewContentPane());
		}


		return newDialog;
	}

	private JPanel getNewContentPane(){
		if(newContentPane == null){
			newContentPane = new JPanel(new BorderLayout());
			newContentPane.setSize(181, 84);
			newContentPane.setLayout(new BorderLayout());
			// Pre-filled with a default name. Whatever text is in the field, including an empty
			// string, is passed to newProfile unchanged.
			final JTextField newTextField = new JTextField("TEST_NAME");

			newContentPane.add(newTextField, BorderLayout.WEST);
			Button createButton = new Button("Create");

			createButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					LedriseLogger.log.info("Create button pressed");
					newProfile(newTextField.getText());
				}
			});
			newContentPane.add(createButton, BorderLayout.EAST);


		}
		return newContentPane;
	}
	/**
	 * Uses saveMenuItem, profileNamelabel and newDialog, so it must run on the instance that built
	 * the menu bar and the dialog, which is how the Create button calls it.
	 */
	void newProfile(String name){
		// creates a new Profile, will set green label text
		ledProfile = null;
		ledProfile = new LedProfile(name);
		// save profile is now possible!
		saveMenuItem.setEnabled(true);
		// Later label colour changes are made here, since getProfileNameLabel sets the colour only
		// once.
		profileNamelabel.setBackground(Color.green);
		profileNamelabel.setText("Current profile: "+ledProfile.getName());
		newDialog.dispose();
		LedriseApplication.this.repaint();
	}
	private JMenuItem getExitMenuItem(){
		if(exitMenuItem == null){
			exitMenuItem = new JMenuItem();
			exitMenuItem.setText("Exit");
			exitMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Ends the JVM with status 0, the same outcome as closing the frame with
					// EXIT_ON_CLOSE.
					System.exit(0);
				}
			});	
		}
		return exitMenuItem;
	}
}

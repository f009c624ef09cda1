/*
 * Starts the program once through its main method, finds its frame by the title "Application" and
 * takes the first component of the content pane as the canvas, then runs five tests in name order
 * against that one shared window. Every user action (menu clicks, channel buttons, mouse events,
 * the new-profile dialog) is run on the Swing event thread, and results are read back from the
 * label, the menu and the static ledProfile field, which is reached by reflection. Later tests
 * inherit whatever profile and channel earlier ones left behind, so the fixed method order
 * matters.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import misc.LedProfile;

/** Drives the running program: its frame, menus, dialog and canvas, as a user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LedriseApplicationTest {
	/**
	 * Static because the window is found once in startProgram and then shared by every test.
	 */
	private static JFrame frame;
	private static LedriseApplication canvas;

	@BeforeClass
	public static void startProgram() throws Exception {
		LedriseApplication.main(new String[0]);
		// Polls at most 100 times, 100 ms apart (about 10 s), until a frame with that title is
		// showing; if none appears, frame stays null and the next step throws a
		// NullPointerException.
		for (int i = 0; i < 100 && (frame == null || !frame.isShowing()); i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if ("Application".equals(f.getTitle()))
					frame = (JFrame) f;
		}
		canvas = (LedriseApplication) frame.getContentPane().getComponent(0);
		// An empty task run with invokeAndWait returns only after all events queued before it have
		// been handled, so the window is fully set up.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	public void test1StartShowsMenuLabelAndChannelButtons() {
		assertTrue(frame.isShowing());
		JMenu menu = frame.getJMenuBar().getMenu(0);
		assertEquals("Profile", menu.getText());
		String[] items = { "New profile", "Load profile", "Save profile", "Exit" };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], menu.getItem(i).getText());
		// Save (item 2) must be disabled while no profile exists.
		assertFalse(menu.getItem(2).isEnabled());
		assertEquals("Create/open a label first!", label().getText());
		for (String channel : new String[] { "Red", "Green", "Blue", "White" })
			assertNotNull(find(frame.getJMenuBar(), channel));
	}

	@Test
	public void test2NewProfileNamesLabelAndEnablesSave() throws Exception {
		// A click while no profile exists must not create one; this only holds because test2 runs
		// before any newProfile call.
		mouse(MouseEvent.MOUSE_CLICKED, 100, 100);
		assertNull(profile());
		newProfile("dawn");
		assertEquals("Current profile: dawn", label().getText());
		assertTrue(frame.getJMenuBar().getMenu(0).getItem(2).isEnabled());
		assertEquals("dawn", profile().getName());
	}

	@Test
	public void test3ClickSetsSelectedChannelOnly() throws Exception {
		newProfile("click");
		channel("Green");
		int x = canvas.getWidth() / 4;
		int y = canvas.getHeight() / 4;
		mouse(MouseEvent.MOUSE_CLICKED, x, y);
		// The slot is x scaled to 128 slots, and the value is the height above the bottom scaled
		// to 65535; for example, y = h/4 gives (1 - 0.25) * 65535 = 49151.
		int slot = (int) ((float) x / canvas.getWidth() * 128);
		assertEquals((int) ((1.0f - (float) y / canvas.getHeight()) * 65535), profile().getValue(1, slot));
		assertEquals(LedProfile.NO_VALUE, profile().getValue(0, slot));
	}

	@Test
	public void test4DragMovesPoint() throws Exception {
		newProfile("drag");
		channel("Red");
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		mouse(MouseEvent.MOUSE_CLICKED, w / 2, h / 2);
		// The press is 2 pixels off the point clicked at the centre, so picking up a point must
		// tolerate a small distance; the value should move from slot 64 to slot 96.
		mouse(MouseEvent.MOUSE_PRESSED, w / 2 + 2, h / 2 - 2);
		mouse(MouseEvent.MOUSE_DRAGGED, w * 3 / 4, h / 4);
		mouse(MouseEvent.MOUSE_RELEASED, w * 3 / 4, h / 4);
		assertEquals(LedProfile.NO_VALUE, profile().getValue(0, 64));
		assertEquals((int) ((1.0f - (float) (h / 4) / h) * 65535), profile().getValue(0, 96));
		// a point of another channel is not picked up
		channel("Green");
		// With Green selected, pressing on the red point must not grab it, so the drag leaves no
		// green value at slot 32.
		mouse(MouseEvent.MOUSE_PRESSED, w * 3 / 4, h / 4);
		mouse(MouseEvent.MOUSE_DRAGGED, w / 4, h / 2);
		mouse(MouseEvent.MOUSE_RELEASED, w / 4, h / 2);
		assertEquals(LedProfile.NO_VALUE, profile().getValue(1, 32));
	}

	@Test
	public void test5PaintedCurveGivesBinaryValuesOnTheLine() throws Exception {
		newProfile("line");
		channel("Red");
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// The three clicks lie on one straight line from bottom left to top right, so each inner
		// slot should be close to slot * 65535 / 127; the edge slots are left out of the check.
		mouse(MouseEvent.MOUSE_CLICKED, 0, h);
		mouse(MouseEvent.MOUSE_CLICKED, w / 2, h / 2);
		mouse(MouseEvent.MOUSE_CLICKED, w - 1, 0);
		assertTrue(profile().isSavingPossible());
		Field field = LedProfile.class.getDeclaredField("binaryValues");
		field.setAccessible(true);
		int[] red = ((int[][]) field.get(profile()))[0];
		for (int slot = 4; slot < 124; slot++)
			assertEquals("slot " + slot, slot * 65535.0 / 127, red[slot], 1000);
	}

	private static LedProfile profile() throws Exception {
		// field.get(null) only works because ledProfile is a static field.
		Field field = LedriseApplication.class.getDeclaredField("ledProfile");
		field.setAccessible(true);
		return (LedProfile) field.get(null);
	}

	private static JLabel label() {
		// The label is taken as the third component of the menu bar.
		return (JLabel) frame.getJMenuBar().getComponent(2);
	}

	private static void channel(String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(frame.getJMenuBar(), name)).doClick());
	}

	private static void mouse(int id, int x, int y) throws Exception {
		// A synthetic left-button event with click count 1, dispatched straight to the canvas on
		// the event thread.
		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
				new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Profile > New profile, the name typed into the dialog, then Create. */
	private static void newProfile(String name) throws Exception {
		// invokeLater lets the test thread go on polling for the dialog instead of waiting for the
		// click handler to finish.
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		JDialog dialog = null;
		// Waits up to about 10 s for a showing dialog; if none appears, dialog is null and
		// getContentPane throws.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		Container pane = dialog.getContentPane();
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) pane.getComponent(0)).setText(name);
			// Create is an AWT Button, so an ActionEvent is dispatched to it directly to reach its
			// listeners.
			Button create = (Button) pane.getComponent(1);
			create.dispatchEvent(new ActionEvent(create, ActionEvent.ACTION_PERFORMED, "Create"));
		});
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Depth-first search that returns the first AbstractButton, in component order, whose text
	 * matches, or null if there is none.
	 */
	private static Component find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return c;
			Component inner = c instanceof Container ? find((Container) c, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
}

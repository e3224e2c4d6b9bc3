/*
 * Keeps a tree of widgets whose root, the desktop, holds screens with the last one on top, and
 * lays out, paints and drives that tree on a MIDP Canvas. Every change goes through put, add or
 * remove under the desktop monitor and ends in validate, which repairs the focus, starts or stops
 * the top screen's animation and requests a repaint. paint recomputes all bounds with the grid
 * layout each time, then draws the topmost non-dialog screen, the dialogs above it and the open
 * menu. Key events become focus moves, list selection, checkbox toggles and menu navigation before
 * reaching the subclass hooks. executeTask advances animation frames and executePayload runs a
 * finished animation's action, and both check the current animation under the lock.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small retained-mode widget toolkit drawn on a Canvas. Widgets are opaque objects in a tree
 * whose root is the desktop, a stack of screens. Tree changes come from the key events, the network
 * thread and the timer, so they and the painting share one lock; the hooks that the subclass
 * implements are always called without it.
 */
public abstract class Scheduler extends Canvas {
	/** The focus owner. */
	public Object focusOwner = null;
	/** Set when the running animation leaves the desktop, so a pending frame step is dropped. */
	public boolean cancelled = false;
	/** Sending state, cleared by ResetTask. */
	public boolean sending = false;
	public int sentCount = 0;
	public int retries = 0;

	private final static int LEFT_SOFT_KEY = -6;
	private final static int RIGHT_SOFT_KEY = -7;
	private final static int TEXT = 0x000000;
	private final static int BACKGROUND = 0xffffff;
	private final static int BAR = 0xdddddd;
	private final static int FOCUS = 0x0044aa;
	private final static int FOCUS_FILL = 0xdde8ff;
	private final static int DISABLED = 0x999999;

	/**
	 * The root of the tree and also the single monitor that guards every widget, the focus, the
	 * menu and the animation state; it is never given a parent.
	 */
	private final Widget desktop = new Widget("panel");
	private final Font font = Font.getDefaultFont();
	/**
	 * The top screen seen by the previous validate, compared with the current one to detect that a
	 * screen was shown or removed.
	 */
	private Widget lastTop = null;
	/**
	 * A child of the menubar whose own children are the rows of the open dropdown, or null when no
	 * menu is open; menuIndex is the highlighted row.
	 */
	private Widget openMenu = null;
	private int menuIndex = 0;
	/**
	 * Created on the first animation and then reused for every later one.
	 */
	private Timer timer = null;
	/**
	 * The widget whose frames currently advance, and the task scheduled for it; stopAnimation
	 * cancels the task and clears both.
	 */
	private Widget animation = null;
	private TimerTask animationTask = null;

	/** A node of the widget tree: its type, its properties, its parent, its children and bounds. */
	private final static class Widget {
		final String type;
		/**
		 * Hashtable cannot hold null values, so put removes a key instead of storing null, and the
		 * getters then return their defaults.
		 */
		final Hashtable properties = new Hashtable();
		/**
		 * Order matters: it is the grid placement order, the focus traversal order and, for the
		 * desktop, the stacking order.
		 */
		final Vector children = new Vector();
		Widget parent = null;
		/**
		 * Written by layout during each paint and read by draw, so they hold real values only
		 * after a paint.
		 */
		int x, y, width, height;

		Widget(String type) {
			this.type = type;
		}
	}

	/**
	 * Receives a widget and its "action" string from buttons, checkboxes, list items, menu items,
	 * a menubar with an action and finished animations, always after the lock is released.
	 */
	public abstract void handleAction(Object widget, String action);

	/**
	 * Called for the right soft key when no menu is open, with the focus owner, which may be null.
	 */
	public abstract void dispatchAction(Object component);

	/**
	 * Called with the focus owner on every left soft key before the menu toggles, and on the right
	 * soft key when it closes an open menu.
	 */
	public abstract void toggleMenu(Object component);

	/**
	 * Called after the built-in handling of a direction or FIRE key, with the focus owner as it
	 * stands after that handling.
	 */
	public abstract void handleGameKey(int keyCode, Object component);

	// ---- properties

	public final Object newWidget(String type) {
		// The new widget is detached; it is laid out and painted only once it is added under the
		// desktop, for example through show.
		return new Widget(type);
	}

	private void put(Object w, String key, Object value) {
		if (w != null) {
			synchronized (desktop) {
				// Removing rather than storing null lets callers reset a property to its default,
				// such as "enabled" back to true.
				if (value == null) {
					((Widget) w).properties.remove(key);
				} else {
					((Widget) w).properties.put(key, value);
				}
				// Every property change re-runs validate inside the lock, so focus and animation
				// follow the new state before the next paint.
				validate();
			}
		}
	}

	private Object get(Object w, String key) {
		if (w == null) {
			return null;
		}
		synchronized (desktop) {
			return ((Widget) w).properties.get(key);
		}
	}

	public final void setInt(Object w, String key, int value) {
		put(w, key, new Integer(value));
	}

	/** An unset key reads 0; "component" is the number of children. */
	public final int getInt(Object w, String key) {
		// "component" is not stored but answered from the child count, so setting it has no effect
		// on what getInt returns.
		if (w != null && "component".equals(key)) {
			synchronized (desktop) {
				return ((Widget) w).children.size();
			}
		}
		Object value = get(w, key);
		// The stored value is cast to Integer, so only keys written through setInt can be read
		// here.
		return value == null ? 0 : ((Integer) value).intValue();
	}

	public final int getColour(Object w, String key) {
		return getInt(w, key);
	}

	public final void setString(Object w, String key, String value) {
		put(w, key, value);
	}

	public final String getString(Object w, String key) {
		return (String) get(w, key);
	}

	public final void setStyle(Object w, String key, String value) {
		put(w, key, value);
	}

	public final void setFlag(Object w, String key, boolean value) {
		put(w, key, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/** enabled and repeat are true unless set, other flags false. */
	public final boolean getBoolean(Object w, String key) {
		Object value = get(w, key);
		if (value == null) {
			// With nothing stored, getBoolean(w, "enabled") is true but getBoolean(w, "selected")
			// is false; a null widget reads false for every key.
			return w != null && ("enabled".equals(key) || "repeat".equals(key));
		}
		return ((Boolean) value).booleanValue();
	}

	public final void setObject(Object w, String key, Object value) {
		put(w, key, value);
	}

	public final Object getIcon(Object w, String key) {
		return get(w, key);
	}

	public final void setAction(Object w, String action) {
		put(w, "action", action);
	}

	public final Object getAction(Object w, String key) {
		return get(w, key);
	}

	public final String getType(Object w) {
		return w == null ? null : ((Widget) w).type;
	}

	public final Object getParent(Object w) {
		if (w == null) {
			return null;
		}
		synchronized (desktop) {
			return ((Widget) w).parent;
		}
	}

	public final Object loadImage(String path) {
		try {
			// A null path or an image that cannot be read yields null instead of an exception.
			return path == null ? null : Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	public final Object loadImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	// ---- the tree

	public final void add(Object parent, Object child) {
		if (parent != null && child != null) {
			synchronized (desktop) {
				// Detaching first keeps the child in exactly one children vector; adding it again
				// to the same parent moves it to the end, which is how show raises a screen.
				detach((Widget) child);
				((Widget) child).parent = (Widget) parent;
				((Widget) parent).children.addElement(child);
				validate();
			}
		}
	}

	private void detach(Widget w) {
		if (w.parent != null) {
			// Clearing the parent link lets isVisible treat a removed widget as not shown.
			w.parent.children.removeElement(w);
			w.parent = null;
		}
	}

	/** Takes w out of its parent, the desktop or a widget. */
	public final void remove(Object w) {
		if (w != null) {
			synchronized (desktop) {
				detach((Widget) w);
				validate();
			}
		}
	}

	/** Takes child out of parent. */
	public final void setComponent(Object parent, String key, Object child) {
		// The key is not consulted; child is removed only when parent is really its parent,
		// through remove so that validate runs.
		if (parent != null && child != null && ((Widget) child).parent == parent) {
			remove(child);
		}
	}

	/** Puts w on top of the desktop, or moves it there. */
	public final void show(Object w) {
		// Because add appends, the widget becomes the last desktop child and therefore the top
		// screen that paint and validate use.
		add(desktop, w);
	}

	public final Object[] getItems(Object list) {
		if (list == null) {
			return null;
		}
		synchronized (desktop) {
			Vector children = ((Widget) list).children;
			// An empty list gives null rather than an empty array, so callers must check for null.
			if (children.size() == 0) {
				return null;
			}
			Object[] items = new Object[children.size()];
			children.copyInto(items);
			return items;
		}
	}

	public final Object getSelected(Object list) {
		int i = selectedIndex(list);
		// -1 means no child carries the "selected" flag.
		return i == -1 ? null : ((Widget) list).children.elementAt(i);
	}

	private int selectedIndex(Object list) {
		if (list == null) {
			return -1;
		}
		synchronized (desktop) {
			Vector children = ((Widget) list).children;
			for (int i = 0; i < children.size(); i++) {
				// The first selected child wins; insert keeps at most one flag set.
				if (getBoolean(children.elementAt(i), "selected")) {
					return i;
				}
			}
			return -1;
		}
	}

	/** Makes item the list's only selected item; painting scrolls it into view. */
	public final void insert(Object list, Object item) {
		if (list != null) {
			synchronized (desktop) {
				Vector children = ((Widget) list).children;
				for (int i = 0; i < children.size(); i++) {
					// Every child is written, so an item that is not a child clears all
					// selections; each setFlag re-enters the lock, which Java monitors allow.
					setFlag(children.elementAt(i), "selected", children.elementAt(i) == item);
				}
			}
		}
	}

	/** The first descendant of parent with that name, or null. */
	public final Object find(Object parent, String name) {
		if (parent == null || name == null) {
			return null;
		}
		synchronized (desktop) {
			Vector children = ((Widget) parent).children;
			for (int i = 0; i < children.size(); i++) {
				Object child = children.elementAt(i);
				// The search is depth-first: a child's name is compared before its subtree, and
				// its subtree is searched before later siblings; parent itself is never compared.
				if (name.equals(getString(child, "name"))) {
					return child;
				}
				Object found = find(child, name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}

	public final Object findByName(String name) {
		return find(desktop, name);
	}

	// ---- tabbed panes: the children alternate tab, panel

	private Vector tabs(Widget tp) {
		// Only "tab" children are collected, in child order, so panels are skipped and a tab's
		// index counts tabs only.
		Vector tabs = new Vector();
		for (int i = 0; i < tp.children.size(); i++) {
			if ("tab".equals(getType(tp.children.elementAt(i)))) {
				tabs.addElement(tp.children.elementAt(i));
			}
		}
		return tabs;
	}

	private int selectedTabIndex(Widget tp) {
		// The stored index is clamped: with 3 tabs a stored 5 gives 2 and a stored -1 gives 0;
		// with no tabs the result is 0.
		return Math.max(0, Math.min(getInt(tp, "selected"), tabs(tp).size() - 1));
	}

	/** The panel that follows the selected tab, or null. */
	private Widget selectedPanel(Widget tp) {
		Vector tabs = tabs(tp);
		if (tabs.size() == 0) {
			return null;
		}
		// The panel is the child right after the tab: for children [tabA, panelA, tabB, panelB]
		// with selected 1, tabB sits at 2 so panelB at 3 is returned.
		int i = tp.children.indexOf(tabs.elementAt(selectedTabIndex(tp))) + 1;
		return i < tp.children.size() ? (Widget) tp.children.elementAt(i) : null;
	}

	/** Selects the tab with that name. */
	public final void setName(Object tabbedpane, String tabName) {
		if (tabbedpane != null) {
			synchronized (desktop) {
				// indexOf gives -1 when no descendant has that name or the named widget is not a
				// tab, and then the selection is left alone.
				int i = tabs((Widget) tabbedpane).indexOf(find(tabbedpane, tabName));
				if (i != -1) {
					setInt(tabbedpane, "selected", i);
				}
			}
		}
	}

	/** Selects the previous tab, if any, and returns the selected tab's name. */
	public final String currentTab(Object tp) {
		if (tp == null) {
			return null;
		}
		synchronized (desktop) {
			// With tab 2 selected this selects tab 1 and returns its name; with tab 0 selected it
			// stays on tab 0.
			int i = Math.max(0, selectedTabIndex((Widget) tp) - 1);
			setInt(tp, "selected", i);
			return getString(tabs((Widget) tp).elementAt(i), "name");
		}
	}

	/** Selects the next tab and returns its name, or null when the last tab is selected. */
	public final String selectedTab(Object tp) {
		if (tp == null) {
			return null;
		}
		synchronized (desktop) {
			Vector tabs = tabs((Widget) tp);
			int i = selectedTabIndex((Widget) tp) + 1;
			// At the last tab the selection is not changed.
			if (i >= tabs.size()) {
				return null;
			}
			setInt(tp, "selected", i);
			return getString(tabs.elementAt(i), "name");
		}
	}

	// ---- the desktop and the focus

	private Widget topScreen() {
		int n = desktop.children.size();
		// The last desktop child is the top screen, or null when nothing is shown.
		return n == 0 ? null : (Widget) desktop.children.elementAt(n - 1);
	}

	private static boolean focusable(Widget w) {
		return "textfield".equals(w.type) || "textarea".equals(w.type) || "checkbox".equals(w.type)
				|| "list".equals(w.type) || "button".equals(w.type);
	}

	/** Collects the focusable widgets of w's visible part, in order. */
	private void focusables(Widget w, Vector result) {
		if (w == null) {
			return;
		}
		// Focusable widgets are collected but not descended into, so their children never take the
		// focus.
		if (focusable(w)) {
			result.addElement(w);
		} else if ("tabbedpane".equals(w.type)) {
			// Only the selected panel of a tabbed pane contributes, matching what paint shows.
			focusables(selectedPanel(w), result);
		} else if (!"animation".equals(w.type) && !"menubar".equals(w.type)) {
			for (int i = 0; i < w.children.size(); i++) {
				focusables((Widget) w.children.elementAt(i), result);
			}
		}
	}

	/** True when w is on the desktop and not in a tab that is not selected. */
	private boolean isVisible(Widget w) {
		while (w != null && w != desktop) {
			Widget parent = w.parent;
			// Tab widgets themselves stay visible; only a panel that is not the selected one hides
			// its subtree.
			if (parent != null && "tabbedpane".equals(parent.type) && !"tab".equals(w.type)
					&& selectedPanel(parent) != w) {
				return false;
			}
			w = parent;
		}
		// Running off the top with null instead of reaching the desktop means w is detached, so it
		// counts as not visible.
		return w == desktop;
	}

	/**
	 * Runs after every tree change: when the top screen changed or the focus owner is no longer
	 * shown, the focus goes to the first focusable widget of the top screen; the animation of the
	 * top screen is started or stopped.
	 */
	private void validate() {
		Widget top = topScreen();
		// The focus is reset both when another screen comes on top and when the focused widget was
		// removed or sits in a panel whose tab was switched away.
		if (top != lastTop || (focusOwner != null && !isVisible((Widget) focusOwner))) {
			lastTop = top;
			Vector candidates = new Vector();
			focusables(top, candidates);
			// The first focusable widget in tree order takes the focus, or none when the screen
			// has no focusable widget.
			focusOwner = candidates.size() == 0 ? null : candidates.elementAt(0);
		}
		Widget next = findAnimation(top);
		// The animation is restarted only when a different widget is found, so unrelated changes
		// keep the running one on its current frame.
		if (next != animation) {
			stopAnimation();
			if (next != null) {
				startAnimation(next);
			}
		}
		repaint();
	}

	public final void select(Object w) {
		setFocus(w);
	}

	public final void setFocus(Object w) {
		if (w != null) {
			synchronized (desktop) {
				// Any widget is accepted without checking that it is focusable or on the top
				// screen; the next validate may replace it if it is not visible.
				focusOwner = w;
			}
			repaint();
		}
	}

	/** Moves the focus to the focusable widget before w on its screen. */
	public final void activate(Object w) {
		moveFocus(w, -1);
	}

	/** Moves the focus to the focusable widget after w on its screen. */
	public final void press(Object w) {
		moveFocus(w, 1);
	}

	private void moveFocus(Object w, int step) {
		if (w != null) {
			synchronized (desktop) {
				Widget screen = (Widget) w;
				// Climbs to the screen, the ancestor directly under the desktop, so traversal
				// stays within that screen.
				while (screen.parent != null && screen.parent != desktop) {
					screen = screen.parent;
				}
				Vector candidates = new Vector();
				focusables(screen, candidates);
				// When w is not a candidate, indexOf gives -1: a step of 1 then focuses the first
				// candidate and a step of -1 gives -2, which changes nothing.
				int i = candidates.indexOf(w) + step;
				// At either end the focus stays where it was; it does not wrap.
				if (i >= 0 && i < candidates.size()) {
					focusOwner = candidates.elementAt(i);
				}
			}
			repaint();
		}
	}

	public final void closeMenu() {
		synchronized (desktop) {
			openMenu = null;
		}
		repaint();
	}

	public final void repaint(Object w) {
		if (w != null) {
			// w only guards against null; the whole canvas is repainted.
			repaint();
		}
	}

	/** The menubar of the top screen, or of its selected tab's panel. */
	private Widget menubar() {
		Widget screen = topScreen();
		if (screen != null && "tabbedpane".equals(screen.type)) {
			// On a tabbed screen the menubar is looked up in the selected panel, so each tab can
			// carry its own menubar.
			screen = selectedPanel(screen);
		}
		if (screen != null) {
			// Only direct children are searched, and the first menubar found is used.
			for (int i = 0; i < screen.children.size(); i++) {
				if ("menubar".equals(getType(screen.children.elementAt(i)))) {
					return (Widget) screen.children.elementAt(i);
				}
			}
		}
		return null;
	}

	// ---- animations, timed on the Timer with DelayedCall and DelayedPayloadCall

	private Widget findAnimation(Widget w) {
		if (w == null) {
			return null;
		}
		if ("animation".equals(w.type)) {
			// The first animation in depth-first order is the one that runs; a tabbed pane is
			// searched only through its selected panel.
			return w;
		}
		if ("tabbedpane".equals(w.type)) {
			return findAnimation(selectedPanel(w));
		}
		for (int i = 0; i < w.children.size(); i++) {
			Widget found = findAnimation((Widget) w.children.elementAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void startAnimation(Widget a) {
		if (timer == null) {
			timer = new Timer();
		}
		animation = a;
		cancelled = false;
		// A non-repeating animation already on its last frame skips frame stepping and only waits
		// one interval before its action.
		if (!getBoolean(a, "repeat") && selectedIndex(a) == a.children.size() - 1) {
			finishLater(a);
		} else {
			animationTask = new DelayedCall(this, 1);
			// Timer.schedule with a period repeats at a fixed delay, the first run coming one
			// interval after the start.
			timer.schedule(animationTask, interval(a), interval(a));
		}
	}

	private int interval(Widget a) {
		// An unset or small interval becomes 50 milliseconds, so an animation never ticks faster
		// than that.
		return Math.max(getInt(a, "interval"), 50);
	}

	/** A non-repeating animation on its last image calls its action one interval later. */
	private void finishLater(Widget a) {
		animationTask = new DelayedPayloadCall(this, a);
		timer.schedule(animationTask, interval(a));
	}

	private void stopAnimation() {
		if (animationTask != null) {
			animationTask.cancel();
		}
		animationTask = null;
		animation = null;
		// The flag stays true until startAnimation clears it, so a frame step already queued for
		// the stopped animation can see it.
		cancelled = true;
	}

	/**
	 * Shows the animation's image that is steps after the current one. A non-repeating animation
	 * stops on its last image and calls its action one interval later.
	 */
	public void executeTask(int steps) {
		synchronized (desktop) {
			Widget a = animation;
			int n = a == null ? 0 : a.children.size();
			// No animation or one with no frames returns without a repaint.
			if (n == 0) {
				return;
			}
			boolean repeat = getBoolean(a, "repeat");
			int next = selectedIndex(a) + steps;
			// With 4 frames on frame 2 a step of 1 gives 3; a repeating one on frame 3 wraps to 0,
			// a non-repeating one stays at 3; with no frame selected the step starts from -1, so
			// frame 0.
			next = next < n ? next : repeat ? next % n : n - 1;
			insert(a, a.children.elementAt(next));
			if (!repeat && next == n - 1) {
				// The periodic task is cancelled and replaced by a single delayed finish, so the
				// last frame is shown for one full interval.
				animationTask.cancel();
				finishLater(a);
			}
		}
		repaint();
	}

	/** Calls the finished animation's action once, if it is still shown. */
	public void executePayload(Object payload) {
		String action;
		synchronized (desktop) {
			// A finish scheduled for an animation that has since been stopped or replaced is
			// ignored.
			if (payload != animation) {
				return;
			}
			animationTask = null;
			action = getString(payload, "action");
		}
		// The action runs outside the lock so the subclass can change the tree without holding it.
		if (action != null) {
			handleAction(payload, action);
		}
	}

	// ---- keys

	protected void keyRepeated(int keyCode) {
		int action = gameAction(keyCode);
		// Only direction keys repeat; holding FIRE or a soft key does not act again.
		if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			keyPressed(keyCode);
		}
	}

	private int gameAction(int keyCode) {
		try {
			// getGameAction throws IllegalArgumentException for an invalid key code, which is
			// mapped to 0 here, as are the two soft keys.
			return keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY ? 0 : getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == LEFT_SOFT_KEY) {
			// The hook runs before the menu state changes and outside the lock.
			toggleMenu(focusOwner);
			Widget menubar;
			String action;
			synchronized (desktop) {
				menubar = menubar();
				// A null menubar reads a null action, so with no menubar the key only calls the
				// hook and repaints.
				action = getString(menubar, "action");
				if (menubar != null && action == null) {
					// When a menu is open this closes it; otherwise it opens the menubar's first
					// child, or nothing when the menubar is empty; the highlight always returns to
					// the first row.
					openMenu = openMenu != null || menubar.children.size() == 0 ? null : (Widget) menubar.children.elementAt(0);
					menuIndex = 0;
				}
			}
			repaint();
			// A menubar with an action runs that action instead of opening a dropdown.
			if (action != null) {
				handleAction(menubar, action);
			}
			return;
		}
		if (keyCode == RIGHT_SOFT_KEY) {
			// The right soft key first closes an open menu; only with no menu open does it
			// dispatch an action for the focus owner.
			if (openMenu != null) {
				closeMenu();
				toggleMenu(focusOwner);
			} else {
				dispatchAction(focusOwner);
			}
			return;
		}
		int action = gameAction(keyCode);
		// While a menu is open every other key goes to the menu, and the focused widget and
		// handleGameKey get nothing.
		if (openMenu != null) {
			menuKey(action);
			return;
		}
		// Keys without a direction or FIRE game action are ignored entirely.
		if (action != UP && action != DOWN && action != LEFT && action != RIGHT && action != FIRE) {
			return;
		}
		Object focus = focusOwner;
		String type = getType(focus);
		if ("list".equals(type) && action != LEFT && action != RIGHT) {
			// UP becomes keyCode 38, DOWN 40 and FIRE '\n', the codes that sendKey understands;
			// LEFT and RIGHT on a list go only to handleGameKey.
			sendKey(focus, false, false, action == FIRE ? '\n' : 0, action == UP ? 38 : action == DOWN ? 40 : '\n', "item", null);
		} else if ("checkbox".equals(type) && action == FIRE) {
			synchronized (desktop) {
				boolean selected = !getBoolean(focus, "selected");
				String group = getString(focus, "group");
				// Group exclusion only reaches checkboxes that share the focused one's parent.
				Vector siblings = ((Widget) focus).parent.children;
				// Other members of the group are cleared only when this box is being turned on, so
				// a grouped box can still be turned off by itself.
				for (int i = 0; selected && group != null && i < siblings.size(); i++) {
					if (group.equals(getString(siblings.elementAt(i), "group"))) {
						setFlag(siblings.elementAt(i), "selected", false);
					}
				}
				setFlag(focus, "selected", selected);
			}
			// The action runs after the lock is released and after the new state is stored, so
			// handleAction sees the toggled value.
			runAction(focus);
		} else if ("button".equals(type) && action == FIRE) {
			runAction(focus);
		}
		// Reached for every direction or FIRE key once the built-in handling is done, including
		// keys that a focused widget also handled.
		handleGameKey(keyCode, focusOwner);
	}

	private void runAction(Object w) {
		String action = getString(w, "action");
		if (action != null) {
			handleAction(w, action);
		}
	}

	/** UP and DOWN move the open menu's highlight, FIRE runs the highlighted item. */
	private void menuKey(int action) {
		Object item = null;
		synchronized (desktop) {
			int n = openMenu.children.size();
			// The highlight stops at the first and last rows instead of wrapping.
			if (action == UP && menuIndex > 0) {
				menuIndex--;
			} else if (action == DOWN && menuIndex < n - 1) {
				menuIndex++;
			} else if (action == FIRE && n > 0) {
				item = openMenu.children.elementAt(menuIndex);
				// The menu closes before its item's action runs, so the action sees no open menu.
				openMenu = null;
			}
		}
		repaint();
		if (item != null) {
			runAction(item);
		}
	}

	/**
	 * Key handling of a list: keyCode 38 selects the item above, 40 the item below, and '\n' runs
	 * the selected item's action when it is enabled.
	 */
	public final void sendKey(Object list, boolean shift, boolean control, int keyChar, int keyCode, String part, Object unused) {
		if (list == null) {
			return;
		}
		Object run = null;
		synchronized (desktop) {
			int n = getInt(list, "component");
			int i = selectedIndex(list);
			if (keyCode == 38 && n > 0) {
				// Moving up with nothing selected selects the last item; at item 0 it stays on
				// item 0.
				insert(list, ((Widget) list).children.elementAt(i == -1 ? n - 1 : Math.max(i - 1, 0)));
			} else if (keyCode == 40 && n > 0) {
				// Moving down with nothing selected gives min(0, n - 1), the first item; at the
				// last item it stays there.
				insert(list, ((Widget) list).children.elementAt(Math.min(i + 1, n - 1)));
			} else if (keyCode == '\n' && i != -1 && getBoolean(getSelected(list), "enabled")) {
				run = getSelected(list);
			}
		}
		repaint();
		if (run != null) {
			runAction(run);
		}
	}

	// ---- layout

	private int lineHeight() {
		return font.getHeight();
	}

	private int iconWidth(Widget w) {
		Image icon = (Image) w.properties.get("icon");
		return icon == null ? 0 : icon.getWidth() + 2;
	}

	private int iconHeight(Widget w) {
		Image icon = (Image) w.properties.get("icon");
		return icon == null ? 0 : icon.getHeight();
	}

	private String text(Widget w) {
		String text = (String) w.properties.get("text");
		return text == null ? "" : text;
	}

	private int prefWidth(Widget w) {
		String type = w.type;
		if ("menubar".equals(type)) {
			// A menubar is as wide as its first child's text, the only entry that draw shows on
			// the bar.
			return w.children.size() == 0 ? 0 : font.stringWidth(text((Widget) w.children.elementAt(0))) + 4;
		} else if ("animation".equals(type) || "image".equals(type)) {
			return Math.max(getInt(w, "width"), iconWidth(w));
		} else if ("progressbar".equals(type)) {
			return 40;
		} else if ("checkbox".equals(type)) {
			// Room for a square box of one line height plus 2, then the icon and the text.
			return lineHeight() + 2 + iconWidth(w) + font.stringWidth(text(w));
		} else if ("label".equals(type)) {
			return iconWidth(w) + font.stringWidth(text(w));
		}
		// Every other type, containers included, is measured by its own text plus 6 pixels of
		// padding.
		return font.stringWidth(text(w)) + 6;
	}

	private int prefHeight(Widget w, int width) {
		String type = w.type;
		int line = lineHeight();
		if ("label".equals(type)) {
			// Empty text gives zero lines, so the label is then only as tall as its icon.
			int lines = text(w).length() == 0 ? 0 : wrap(text(w), width - iconWidth(w)).size();
			return Math.max(iconHeight(w), lines * line);
		} else if ("checkbox".equals(type)) {
			return Math.max(iconHeight(w), line) + 2;
		} else if ("textarea".equals(type)) {
			// Rows below 1, unset included, count as one line, plus 4 for the frame.
			return Math.max(getInt(w, "rows"), 1) * line + 4;
		} else if ("animation".equals(type) || "image".equals(type)) {
			int height = getInt(w, "height");
			// An animation is as tall as its tallest frame, so switching frames does not change
			// the layout.
			for (int i = 0; i < w.children.size(); i++) {
				height = Math.max(height, iconHeight((Widget) w.children.elementAt(i)));
			}
			return Math.max(height, iconHeight(w));
		} else if ("progressbar".equals(type)) {
			return line / 2 + 4;
		} else if ("panel".equals(type) || "dialog".equals(type)) {
			// The panel's height is measured with place set to false, which computes row heights
			// without touching any bounds.
			return grid(w, 0, 0, width, 0, false);
		} else if ("list".equals(type) || "menubar".equals(type)) {
			return line + 2;
		}
		return line + 4;
	}

	/** Lays w out in the given bounds. */
	private void layout(Widget w, int x, int y, int width, int height) {
		w.x = x;
		w.y = y;
		w.width = width;
		w.height = height;
		if ("panel".equals(w.type) || "dialog".equals(w.type)) {
			grid(w, x, y, width, height, true);
		} else if ("tabbedpane".equals(w.type)) {
			Widget panel = selectedPanel(w);
			if (panel != null) {
				// The panel sits below a tab row of one line plus 3 pixels, matching the strip
				// drawTabs paints.
				layout(panel, x, y + lineHeight() + 3, width, height - lineHeight() - 3);
			}
		}
	}

	/**
	 * The grid of a panel or dialog: columns, colspan, the spare width to weightx columns (to all
	 * columns when none has weight) and the spare height to rows with weighty. Returns the height
	 * the rows need; with place, sets the children's bounds.
	 */
	private int grid(Widget p, int x, int y, int width, int height, boolean place) {
		int columns = Math.max(getInt(p, "columns"), 1);
		int gap = getInt(p, "gap");
		int n = p.children.size();
		int[] row = new int[n], column = new int[n], span = new int[n];
		int rows = 0;
		for (int i = 0, c = 0; i < n; i++) {
			// Colspan is clamped between 1 and the column count, so an oversized span fills one
			// row instead of failing.
			span[i] = Math.min(Math.max(getInt(p.children.elementAt(i), "colspan"), 1), columns);
			// An item that does not fit in the rest of the row starts a new one: with 3 columns
			// and spans 2, 2, 1 the second item moves to row 1, column 0.
			if (c + span[i] > columns) {
				rows++;
				c = 0;
			}
			row[i] = rows;
			column[i] = c;
			c += span[i];
			// A row ends when it is full or after the last child, so in that example the third
			// item lands in row 1, column 2 and rows ends at 2.
			if (i == n - 1 || c >= columns) {
				rows++;
				c = 0;
			}
		}
		int[] widths = new int[columns], weights = new int[columns];
		for (int i = 0; i < n; i++) {
			// Only single-column children size and weight the columns; spanning children just take
			// the width of the columns they cover.
			if (span[i] == 1) {
				Widget child = (Widget) p.children.elementAt(i);
				widths[column[i]] = Math.max(widths[column[i]], prefWidth(child));
				weights[column[i]] = Math.max(weights[column[i]], getInt(child, "weightx"));
			}
		}
		int free = width - gap * (columns - 1), total = 0, weight = 0;
		for (int c = 0; c < columns; c++) {
			total += widths[c];
			weight += weights[c];
		}
		for (int c = 0, left = free - total; c < columns; c++) {
			// If the preferred widths exceed the free width, each is scaled down: widths 80 and 40
			// in 60 pixels become 40 and 20.
			if (total > free) {
				widths[c] = widths[c] * free / total;
			} else if (weight > 0) {
				// Otherwise spare width goes by weightx: with 50 spare and weights 1 and 3 the
				// columns gain 12 and 37, the division dropping the remainder.
				widths[c] += left * weights[c] / weight;
			} else {
				// With no weights the spare is shared equally: 50 spare over 2 columns adds 25 to
				// each.
				widths[c] += left / columns;
			}
		}
		int[] heights = new int[rows], rowWeights = new int[rows];
		for (int i = 0; i < n; i++) {
			Widget child = (Widget) p.children.elementAt(i);
			// Row height comes from each child's preferred height at its final width, so wrapped
			// labels get the lines they need.
			heights[row[i]] = Math.max(heights[row[i]], prefHeight(child, spanWidth(widths, column[i], span[i], gap)));
			rowWeights[row[i]] = Math.max(rowWeights[row[i]], getInt(child, "weighty"));
		}
		// needed counts the gaps between rows, and none when there are no children.
		int needed = gap * Math.max(rows - 1, 0), weight2 = 0;
		for (int r = 0; r < rows; r++) {
			needed += heights[r];
			weight2 += rowWeights[r];
		}
		if (place) {
			// The spare height is computed once before the loop and shared by weighty; with no
			// weights or no spare, rows keep their measured heights.
			for (int r = 0, left = height - needed; r < rows && left > 0 && weight2 > 0; r++) {
				heights[r] += left * rowWeights[r] / weight2;
			}
			int[] tops = new int[rows];
			for (int r = 1; r < rows; r++) {
				// Each row's top is the previous row's top plus its height and one gap.
				tops[r] = tops[r - 1] + heights[r - 1] + gap;
			}
			for (int i = 0; i < n; i++) {
				int left = x;
				// A child's left edge sums the widths and gaps of all columns before it.
				for (int c = 0; c < column[i]; c++) {
					left += widths[c] + gap;
				}
				layout((Widget) p.children.elementAt(i), left, y + tops[row[i]], spanWidth(widths, column[i], span[i], gap), heights[row[i]]);
			}
		}
		return needed;
	}

	private static int spanWidth(int[] widths, int column, int span, int gap) {
		// A span of 2 covers both column widths plus the one gap between them.
		int width = gap * (span - 1);
		for (int c = column; c < column + span; c++) {
			width += widths[c];
		}
		return width;
	}

	/** Breaks text into lines that fit width, at spaces where it can. */
	private Vector wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start, space = -1;
			// Characters are added while the line so far still fits, stopping at a newline; the
			// last space seen is remembered as a break point.
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			// When the line overflowed with a space in it, it is cut at that space: for "ab cd"
			// where "ab cd" does not fit, the lines are "ab" and "cd".
			if (end < text.length() && text.charAt(end) != '\n' && space != -1) {
				end = space;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			lines.addElement(text.substring(start, end));
			// The space or newline at the break is consumed rather than starting the next line; a
			// newline right at start yields an empty line.
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		return lines;
	}

	// ---- painting

	protected void paint(Graphics g) {
		synchronized (desktop) {
			int width = getWidth(), height = getHeight();
			g.setFont(font);
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, width, height);
			int base = desktop.children.size() - 1;
			// Steps down past dialogs so the topmost non-dialog screen is drawn under them; if
			// only dialogs are shown, drawing starts at index 0.
			while (base > 0 && "dialog".equals(getType(desktop.children.elementAt(base)))) {
				base--;
			}
			for (int i = Math.max(base, 0); i < desktop.children.size(); i++) {
				Widget screen = (Widget) desktop.children.elementAt(i);
				if ("dialog".equals(screen.type)) {
					// A dialog is measured at its inner width, given 4 pixels of padding on each
					// side, capped at the screen height and centred vertically.
					int h = Math.min(grid(screen, 0, 0, width - 24, 0, false) + 8, height);
					g.setColor(BACKGROUND);
					g.fillRect(8, (height - h) / 2, width - 16, h);
					g.setColor(TEXT);
					g.drawRect(8, (height - h) / 2, width - 17, h - 1);
					layout(screen, 12, (height - h) / 2 + 4, width - 24, h - 8);
				} else {
					// Other screens fill the canvas inside a one-pixel margin, so each frame lays
					// out again at the current canvas size.
					layout(screen, 1, 1, width - 2, height - 2);
				}
				draw(g, screen);
				// draw leaves the clip of the last widget drawn, so it is reset before the next
				// screen.
				g.setClip(0, 0, width, height);
			}
			if (openMenu != null) {
				// The menu is painted last, over every screen and dialog.
				drawMenu(g, width, height);
			}
		}
	}

	private void draw(Graphics g, Widget w) {
		String type = w.type;
		// setClip replaces the clip rather than narrowing it, so each child is clipped to its own
		// bounds and not to its parent's.
		g.setClip(w.x, w.y, w.width, w.height);
		boolean focused = w == focusOwner;
		if ("panel".equals(type) || "dialog".equals(type)) {
			for (int i = 0; i < w.children.size(); i++) {
				draw(g, (Widget) w.children.elementAt(i));
			}
		} else if ("tabbedpane".equals(type)) {
			drawTabs(g, w);
		} else if ("label".equals(type)) {
			drawText(g, w, w.x, w.width, getString(w, "alignment"), TEXT);
		} else if ("checkbox".equals(type)) {
			int box = lineHeight() - 2;
			fillFocus(g, w, focused);
			g.setColor(TEXT);
			g.drawRect(w.x + 1, w.y + 2, box - 1, box - 1);
			if (getBoolean(w, "selected")) {
				g.fillRect(w.x + 4, w.y + 5, box - 6, box - 6);
			}
			drawText(g, w, w.x + box + 4, w.width - box - 4, null, TEXT);
		} else if ("textfield".equals(type) || "textarea".equals(type) || "button".equals(type)) {
			fillFocus(g, w, focused);
			g.setColor(focused ? FOCUS : TEXT);
			g.drawRect(w.x, w.y, w.width - 1, w.height - 1);
			g.setColor(TEXT);
			g.drawString(text(w), "button".equals(type) ? w.x + w.width / 2 : w.x + 3, w.y + 2, Graphics.TOP | ("button".equals(type) ? Graphics.HCENTER : Graphics.LEFT));
		} else if ("list".equals(type)) {
			drawList(g, w, focused);
		} else if ("progressbar".equals(type)) {
			g.setColor(TEXT);
			g.drawRect(w.x + 2, w.y + 2, w.width - 5, w.height - 5);
			// The value is capped at 100: with a width of 40 the inner bar is 36 pixels and a
			// value of 50 fills 18 of them.
			g.fillRect(w.x + 2, w.y + 2, (w.width - 4) * Math.min(getInt(w, "value"), 100) / 100, w.height - 4);
		} else if ("animation".equals(type)) {
			// An animation draws only the icon of its selected frame, placed inside the
			// animation's own bounds.
			Object image = getSelected(w);
			if (image != null) {
				drawIcon(g, (Widget) image, w);
			}
		} else if ("image".equals(type)) {
			drawIcon(g, w, w);
		} else if ("menubar".equals(type)) {
			g.setColor(BAR);
			g.fillRect(w.x, w.y, w.width, w.height);
			if (w.children.size() > 0) {
				g.setColor(TEXT);
				g.drawString(text((Widget) w.children.elementAt(0)), w.x + 2, w.y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void fillFocus(Graphics g, Widget w, boolean focused) {
		if (focused) {
			g.setColor(FOCUS_FILL);
			g.fillRect(w.x, w.y, w.width, w.height);
		}
	}

	/** Icon then text, by alignment, the text wrapped to the width. */
	private void drawText(Graphics g, Widget w, int x, int width, String alignment, int colour) {
		Image icon = (Image) w.properties.get("icon");
		Vector lines = wrap(text(w), width - iconWidth(w));
		int textWidth = 0;
		for (int i = 0; i < lines.size(); i++) {
			textWidth = Math.max(textWidth, font.stringWidth((String) lines.elementAt(i)));
		}
		int left = x;
		if ("center".equals(alignment)) {
			// Centring uses the widest wrapped line together with the icon, so the whole block
			// moves as one piece.
			left = x + (width - iconWidth(w) - textWidth) / 2;
		} else if ("right".equals(alignment)) {
			left = x + width - iconWidth(w) - textWidth;
		}
		if (icon != null) {
			g.drawImage(icon, left, w.y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(colour);
		for (int i = 0; i < lines.size(); i++) {
			// The text starts right of the icon, one line height per wrapped line.
			g.drawString((String) lines.elementAt(i), left + iconWidth(w), w.y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawIcon(Graphics g, Widget image, Widget bounds) {
		Image icon = (Image) image.properties.get("icon");
		if (icon != null) {
			// The icon is centred horizontally only for "center" alignment but is always centred
			// vertically.
			int x = "center".equals(getString(bounds, "alignment")) ? bounds.x + (bounds.width - icon.getWidth()) / 2 : bounds.x;
			g.drawImage(icon, x, bounds.y + (bounds.height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A row of the tab texts, the selected one framed, over the selected tab's panel. */
	private void drawTabs(Graphics g, Widget tp) {
		Vector tabs = tabs(tp);
		int selected = selectedTabIndex(tp), x = tp.x, line = lineHeight();
		g.setColor(TEXT);
		g.drawLine(tp.x, tp.y + line + 2, tp.x + tp.width, tp.y + line + 2);
		// Drawing starts two tabs before the selected one, so earlier tabs scroll off the left;
		// tabs beyond the right edge are cut by the clip.
		for (int i = Math.max(0, selected - 2); i < tabs.size(); i++) {
			String text = text((Widget) tabs.elementAt(i));
			int width = font.stringWidth(text) + 6;
			if (i == selected) {
				g.setColor(BACKGROUND);
				g.fillRect(x, tp.y, width, line + 3);
				g.setColor(TEXT);
				g.drawRect(x, tp.y, width, line + 3);
			}
			g.setColor(i == selected ? TEXT : DISABLED);
			g.drawString(text, x + 3, tp.y + 1, Graphics.TOP | Graphics.LEFT);
			x += width + 1;
		}
		Widget panel = selectedPanel(tp);
		if (panel != null) {
			draw(g, panel);
		}
	}

	/** One item a line, scrolled to the selected item, or to the last items with none selected. */
	private void drawList(Graphics g, Widget list, boolean focused) {
		g.setColor(focused ? FOCUS : DISABLED);
		g.drawRect(list.x, list.y, list.width - 1, list.height - 1);
		int line = lineHeight() + 1, visible = Math.max((list.height - 2) / line, 1);
		int n = list.children.size(), selected = selectedIndex(list);
		// ":scroll" is the first visible row, kept between paints.
		int first = getInt(list, ":scroll");
		if (selected == -1) {
			// With visible 3, n 10 and selected 7 from first 0, first becomes 5; with nothing
			// selected it becomes 7, so the last items show.
			first = n - visible;
		} else if (selected < first) {
			first = selected;
		} else if (selected >= first + visible) {
			first = selected - visible + 1;
		}
		// The clamp keeps the view full, and with fewer items than rows first becomes 0.
		first = Math.max(0, Math.min(first, n - visible));
		// Written straight into the table rather than through put, so painting does not trigger
		// validate and another repaint.
		list.properties.put(":scroll", new Integer(first));
		for (int i = first; i < n && i < first + visible; i++) {
			Widget item = (Widget) list.children.elementAt(i);
			int y = list.y + 1 + (i - first) * line;
			g.setClip(list.x + 1, list.y + 1, list.width - 2, list.height - 2);
			if (i == selected) {
				g.setColor(focused ? FOCUS : BAR);
				g.fillRect(list.x + 1, y, list.width - 2, line);
			}
			Image icon = (Image) item.properties.get("icon");
			if (icon != null) {
				g.drawImage(icon, list.x + 2, y + (line - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			// Disabled items are grey; the selected item on a focused list uses the background
			// colour over the focus fill; otherwise an item's "colour" wins over the text colour.
			int colour = !getBoolean(item, "enabled") ? DISABLED : i == selected && focused ? BACKGROUND
					: item.properties.get("colour") != null ? getInt(item, "colour") : TEXT;
			g.setColor(colour);
			g.drawString(text(item), list.x + 2 + iconWidth(item), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The open menu: a box of its items over the bottom left, one highlighted. */
	private void drawMenu(Graphics g, int width, int height) {
		int line = lineHeight() + 2, boxWidth = 20;
		for (int i = 0; i < openMenu.children.size(); i++) {
			boxWidth = Math.max(boxWidth, font.stringWidth(text((Widget) openMenu.children.elementAt(i))) + 12);
		}
		// The box sits on the left edge and stops one menu line plus 2 pixels above the bottom.
		int top = height - line - 2 - openMenu.children.size() * line;
		g.setColor(BACKGROUND);
		g.fillRect(1, top, boxWidth, openMenu.children.size() * line);
		for (int i = 0; i < openMenu.children.size(); i++) {
			if (i == menuIndex) {
				g.setColor(FOCUS);
				g.fillRect(1, top + i * line, boxWidth, line);
			}
			g.setColor(i == menuIndex ? BACKGROUND : TEXT);
			g.drawString(text((Widget) openMenu.children.elementAt(i)), 6, top + i * line + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(TEXT);
		g.drawRect(1, top, boxWidth, openMenu.children.size() * line);
	}
}

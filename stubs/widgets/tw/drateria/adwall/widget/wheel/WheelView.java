// Stand-in for the bundled third-party wheel widget, written from its callers.
package tw.drateria.adwall.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tw.drateria.adwall.widget.wheel.adapter.NumberRangeWheelAdapter;

/**
 * A vertical picker showing five rows of the adapter's items with the current item in the middle
 * row, which is highlighted by a band. Dragging up or down moves the current item one item per
 * row height, and tapping a row makes its item current. Every change of the current item is
 * reported to the listeners added with addChangingListener.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private static final int CENTER_SLOT = VISIBLE_ITEMS / 2;

	private NumberRangeWheelAdapter adapter;
	private int currentItem = 0;
	private final List<WheelChangeListener> changingListeners = new ArrayList<WheelChangeListener>();
	private final View[] rows = new View[VISIBLE_ITEMS];

	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final int touchSlop;
	private float downY;
	private float lastY;
	private boolean dragging;

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		bandPaint.setColor(Color.parseColor("#220589B5"));
		bandPaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.parseColor("#0589B5"));
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Sets the items to show and redraws the rows around the current item. */
	public void setViewAdapter(NumberRangeWheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = clamp(currentItem);
		rebuildRows();
	}

	/**
	 * Makes the item at index current, clamped to the adapter's range, and tells the listeners
	 * when it changed.
	 */
	public void setCurrentItem(int index) {
		int newItem = clamp(index);
		if ( newItem == currentItem )
			return;
		int oldItem = currentItem;
		currentItem = newItem;
		rebuildRows();
		for ( WheelChangeListener listener : new ArrayList<WheelChangeListener>(changingListeners) ) {
			listener.onChanged(this, oldItem, newItem);
		}
	}

	/** Adds a listener told of every change of the current item. */
	public void addChangingListener(WheelChangeListener listener) {
		changingListeners.add(listener);
	}

	private int clamp(int index) {
		if ( adapter == null )
			return index;
		int count = adapter.getItemsCount();
		if ( count == 0 )
			return 0;
		return Math.max(0, Math.min(count - 1, index));
	}

	/**
	 * Fills the five rows with the items from currentItem - 2 to currentItem + 2. Rows outside the
	 * range keep their height but are invisible.
	 */
	private void rebuildRows() {
		removeAllViews();
		if ( adapter == null || adapter.getItemsCount() == 0 )
			return;
		int count = adapter.getItemsCount();
		for ( int slot = 0; slot < VISIBLE_ITEMS; slot++ ) {
			int index = currentItem - CENTER_SLOT + slot;
			boolean inRange = index >= 0 && index < count;
			View row = adapter.getItem(inRange ? index : currentItem, rows[slot], this);
			row.setVisibility(inRange ? View.VISIBLE : View.INVISIBLE);
			rows[slot] = row;
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ( getChildCount() > CENTER_SLOT ) {
			View center = getChildAt(CENTER_SLOT);
			canvas.drawRect(0, center.getTop(), getWidth(), center.getBottom(), bandPaint);
			canvas.drawLine(0, center.getTop(), getWidth(), center.getTop(), linePaint);
			canvas.drawLine(0, center.getBottom(), getWidth(), center.getBottom(), linePaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( !isEnabled() || adapter == null )
			return false;
		float y = event.getY();
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if ( !dragging && Math.abs(y - downY) > touchSlop ) {
				dragging = true;
				if ( getParent() != null )
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			if ( dragging ) {
				int rowHeight = rowHeight();
				// Moving the finger down by one row brings the previous item to the middle.
				while ( y - lastY >= rowHeight ) {
					setCurrentItem(currentItem - 1);
					lastY += rowHeight;
				}
				while ( lastY - y >= rowHeight ) {
					setCurrentItem(currentItem + 1);
					lastY -= rowHeight;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if ( !dragging ) {
				int slot = slotAt(y);
				if ( slot >= 0 )
					setCurrentItem(currentItem - CENTER_SLOT + slot);
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	private int rowHeight() {
		int height = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		if ( height <= 0 )
			height = Math.max(1, getHeight() / VISIBLE_ITEMS);
		return height;
	}

	private int slotAt(float y) {
		for ( int i = 0; i < getChildCount(); i++ ) {
			View row = getChildAt(i);
			if ( row.getVisibility() == View.VISIBLE && y >= row.getTop() && y < row.getBottom() )
				return i;
		}
		return -1;
	}
}

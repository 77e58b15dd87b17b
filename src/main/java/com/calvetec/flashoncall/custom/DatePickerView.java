/*
 * Custom view that draws up to three strings from its list, centred in three equal rows, and moves
 * the selected index as a finger drags vertically. The index changes and redraws during the drag,
 * and the listener gets the chosen string only when the finger lifts. mItemHeight comes from
 * onSizeChanged, so the view must be laid out before it draws or scrolls.
 */
package com.calvetec.flashoncall.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择控件：选中项居中，上下各显示一项，竖直拖动一项高度移动一项
 */
public class DatePickerView extends View {

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mItemHeight;
    private float mLastY;
    private boolean canScroll = true;
    private onSelectListener mSelectListener;

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> datas) {
        // The list is stored, not copied, and mCurrentSelected keeps its value, so the selection
        // is set separately after new data.
        mDataList = datas;
        invalidate();
    }

    /**
     * Selects without calling onSelect.
     */
    public void setSelected(int selected) {
        mCurrentSelected = selected;
        invalidate();
    }

    public void setSelected(String mSelectItem) {
        setSelected(mDataList.indexOf(mSelectItem));
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Three rows: the item above, the selected one and the item below.
        mItemHeight = h / 3f;
        // The text is half a row high; for example, a 150 px tall view gives 50 px rows and 25 px
        // text.
        mPaint.setTextSize(mItemHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int offset = -1; offset <= 1; offset++) {
            int index = mCurrentSelected + offset;
            if (index >= 0 && index < mDataList.size()) {
                mPaint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
                // Subtracting half of ascent plus descent centres the glyphs on the row's middle;
                // ascent is negative, so this moves the baseline down.
                float baseline = getHeight() / 2f + offset * mItemHeight - (mPaint.ascent() + mPaint.descent()) / 2;
                canvas.drawText(mDataList.get(index), getWidth() / 2f, baseline, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the next item to the middle.
                int steps = (int) ((mLastY - event.getY()) / mItemHeight);
                if (steps != 0) {
                    // The index is clamped to the list ends, so a drag past the first or last item
                    // stops there.
                    mCurrentSelected = Math.max(0, Math.min(mDataList.size() - 1, mCurrentSelected + steps));
                    // mLastY moves by the whole rows counted before clamping, so the leftover part
                    // of a row carries into the next move.
                    mLastY -= steps * mItemHeight;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    public interface onSelectListener {
        void onSelect(String text);
    }
}

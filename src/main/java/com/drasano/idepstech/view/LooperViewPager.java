package com.drasano.idepstech.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drasano.idepstech.view.photoview.ShowImagesViewPager;

/**
 * Pager that loops: swiping past the last page shows the first one and back. With more than one
 * page the adapter is wrapped with a copy of the last page in front and of the first page behind;
 * when a swipe settles on a copy the pager jumps to the real page without animation. Positions
 * given to and reported by this class are the adapter's own.
 */
public class LooperViewPager extends ShowImagesViewPager {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private LoopAdapter loopAdapter;
    private OnPageChangeListener listener;
    /**
     * Last reported page, so the jump from a copy to its real page is not reported again
     */
    private int selectedPosition = -1;

    public LooperViewPager(Context context) {
        this(context, null);
    }

    public LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(innerListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(loopAdapter);
        super.setCurrentItem(toInner(0), false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(toInner(item));
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    private boolean isLooping() {
        return loopAdapter != null && loopAdapter.adapter.getCount() > 1;
    }

    private int toInner(int position) {
        return isLooping() ? position + 1 : position;
    }

    private int toReal(int position) {
        if (!isLooping()) {
            return position;
        }
        int count = loopAdapter.adapter.getCount();
        return (position - 1 + count) % count;
    }

    private final ViewPager.OnPageChangeListener innerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(toReal(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int real = toReal(position);
            if (real != selectedPosition) {
                selectedPosition = real;
                if (listener != null) {
                    listener.onPageSelected(real);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // settled on a copy: jump to the page it copies
            if (state == SCROLL_STATE_IDLE && isLooping()) {
                int count = loopAdapter.adapter.getCount();
                int current = getCurrentItem();
                if (current == 0) {
                    LooperViewPager.super.setCurrentItem(count, false);
                } else if (current == count + 1) {
                    LooperViewPager.super.setCurrentItem(1, false);
                }
            }
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * Shows the wrapped adapter's pages with the two copies; the copies are built by the wrapped
     * adapter for the real position.
     */
    private class LoopAdapter extends PagerAdapter {
        private final PagerAdapter adapter;

        LoopAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            return count > 1 ? count + 2 : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, toReal(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return adapter.getItemPosition(object);
        }
    }
}

package android.support.v7.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class a_2 {

    public static class a_3 extends ViewGroup.MarginLayoutParams {
        public int a = 0;

        public a_3() {
            super(-2, -2);
            // Gravity.START | Gravity.CENTER_VERTICAL
            this.a = 8388627;
        }

        public a_3(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
            this.a = a.getInt(R.styleable.ActionBarLayout_android_layout_gravity, 0);
            a.recycle();
        }

        public a_3(a_3 source) {
            super(source);
            this.a = source.a;
        }

        public a_3(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public static abstract class b_2 {
        public abstract CharSequence e();

        public abstract View c();

        public abstract Drawable a();

        public abstract CharSequence b();

        public abstract void d();
    }
}

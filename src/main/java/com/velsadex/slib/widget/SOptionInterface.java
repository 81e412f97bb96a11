/*
 * Defines a two-sided option and a Helper that holds the side, flips it on a click through the
 * owner and reports it on select. The owner forwards its calls to Helper, and Helper calls back
 * into the owner's setters, so the owner decides how each side looks. A click never calls select,
 * so reporting the side is a separate step.
 */
package com.velsadex.slib.widget;

/**
 * A two-sided option: a click flips it between side A and side B, and select() tells the
 * listener which side it is on. Implementors delegate to Helper.
 */
public interface SOptionInterface {
    boolean isOnSideA();
    void setToSideA();
    void setToSideB();
    void select();
    void onClick();

    class Helper implements SOptionInterface {
        private final SOptionInterface mOwner;
        /**
         * Every option starts on side A.
         */
        private boolean mOnSideA = true;
        private SOnOptionSelected mOnOptionSelected;

        /**
         * The option whose setToSideA / setToSideB are called on a click, so it can update its
         * look.
         */
        public Helper(SOptionInterface owner) {
            mOwner = owner;
        }

        public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
            mOnOptionSelected = onOptionSelected;
        }

        @Override
        public boolean isOnSideA() {
            return mOnSideA;
        }

        @Override
        public void setToSideA() {
            mOnSideA = true;
        }

        @Override
        public void setToSideB() {
            mOnSideA = false;
        }

        @Override
        public void select() {
            // With no listener set, select does nothing.
            if (mOnOptionSelected != null) mOnOptionSelected.onOptionSelected(mOwner, mOnSideA);
        }

        /**
         * Flips the owner to the other side.
         */
        @Override
        public void onClick() {
            // Goes through mOwner rather than its own setters, so the owner's overrides run;
            // mOnSideA changes only when the owner passes the call on to Helper's setToSideA or
            // setToSideB.
            if (mOnSideA) {
                mOwner.setToSideB();
            } else {
                mOwner.setToSideA();
            }
        }
    }
}

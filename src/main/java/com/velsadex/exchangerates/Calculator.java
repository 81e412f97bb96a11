/*
 * Keeps a keypad-built arithmetic expression as a list of segments, each a number string
 * optionally ending in one operator character. Each key listener edits the last segment, then
 * pushes the serialized formula and its evaluated value to the EventHandler. getFormula writes
 * segments with ";" after each, wrapped in parentheses when there is more than one, and init
 * parses that form back, so a saved formula can be resumed. getResult evaluates with * and /
 * binding tighter than + and -, and formatAmountString turns numbers into the short text, possibly
 * in E notation, that the digit key then refuses to extend.
 */
package com.velsadex.exchangerates;

import com.velsadex.slib.activity.SActivityBase;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Calculator {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "Calculator";

    /**
     * Caps digits before a dot, or once a dot exists, digits after it.
     */
    private static final int DIGIT_MAX = 15;

    /**
     * Example: typing 12+3*4 gives ["12+", "3*", "4"]; an operator closes a segment, so the next
     * digit opens a new one.
     */
    private final List<String> mNumbers = new ArrayList<>();

    private static Calculator sCalculator = null;

    interface EventHandler {
        void onResultChanged(String formula, double result);
    }

    private EventHandler mEventHandler;
    private final SActivityBase mHost;

    private Calculator(SActivityBase a) {
        mHost = a;
        a.findViewById(R.id.tv_main_btn0).setOnClickListener(view -> inputDigit("0"));
        a.findViewById(R.id.tv_main_btn1).setOnClickListener(view -> inputDigit("1"));
        a.findViewById(R.id.tv_main_btn2).setOnClickListener(view -> inputDigit("2"));
        a.findViewById(R.id.tv_main_btn3).setOnClickListener(view -> inputDigit("3"));
        a.findViewById(R.id.tv_main_btn4).setOnClickListener(view -> inputDigit("4"));
        a.findViewById(R.id.tv_main_btn5).setOnClickListener(view -> inputDigit("5"));
        a.findViewById(R.id.tv_main_btn6).setOnClickListener(view -> inputDigit("6"));
        a.findViewById(R.id.tv_main_btn7).setOnClickListener(view -> inputDigit("7"));
        a.findViewById(R.id.tv_main_btn8).setOnClickListener(view -> inputDigit("8"));
        a.findViewById(R.id.tv_main_btn9).setOnClickListener(view -> inputDigit("9"));
        a.findViewById(R.id.tv_main_btn_dot).setOnClickListener(view -> inputDigit("."));
        a.findViewById(R.id.tv_main_btn_plus).setOnClickListener(view -> inputOpt("+"));
        a.findViewById(R.id.tv_main_btn_minus).setOnClickListener(view -> inputOpt("-"));
        a.findViewById(R.id.tv_main_btn_multiply).setOnClickListener(view -> inputOpt("*"));
        a.findViewById(R.id.tv_main_btn_divide).setOnClickListener(view -> inputOpt("/"));
        a.findViewById(R.id.iv_main_btn_del).setOnClickListener(view -> inputDel());
    }

    /**
     * The keypad belongs to one home screen: a recreated home screen gets a calculator bound to
     * its own keys.
     */
    static Calculator getInstance(SActivityBase a) {
        // The comparison is by identity, so any other activity instance rebinds the keys.
        if (sCalculator == null || sCalculator.mHost != a)
            sCalculator = new Calculator(a);
        return sCalculator;
    }

    /**
     * formula must not be null. Example: "(12+;3;)" loses its parentheses and splits into ["12+",
     * "3"]; split drops trailing empty strings, while "" yields one empty segment.
     */
    void init(String formula) {
        if (formula.startsWith("(")) formula = formula.substring(1);
        if (formula.endsWith(")")) formula = formula.substring(0, formula.length() - 1);
        String[] digits = formula.split(";");
        mNumbers.clear();
        mNumbers.addAll(Arrays.asList(digits));
    }

    void setEventHandler(EventHandler h) {
        mEventHandler = h;
    }

    private void inputDigit(String digit) {
        // Before init or any key, the list is empty, so the first digit creates the starting
        // segment.
        if (mNumbers.size() <= 0) mNumbers.add("");
        String lastVal = mNumbers.get(mNumbers.size() - 1);
        if (lastVal.endsWith("+") || lastVal.endsWith("-") || lastVal.endsWith("*") || lastVal.endsWith("/")) {
            mNumbers.add("");
            lastVal = "";
        }
        // A segment holding E notation, such as a formatted result loaded through init, accepts no
        // more digits.
        if (lastVal.indexOf("E") >= 0) return;  //do not input in non-normal result
        int dotIndex = lastVal.indexOf(".");
        // Example: "12.345" has dotIndex 2, so len = 6 - 1 - 2 = 3 fraction digits; "123" gives
        // len 3.
        int len = dotIndex >= 0 ? lastVal.length() - 1 - dotIndex : lastVal.length();
        if (digit.equals(".")) {
            // A second dot in one number is ignored.
            if (dotIndex >= 0) return;  //shall not have the dot
            lastVal += digit;
        } else {
            if (len >= DIGIT_MAX) return;   //full
            // A lone zero is replaced rather than extended, so "0" then "5" gives "5", while "0."
            // keeps its zero.
            if (lastVal.equals("0")) lastVal = "";
            lastVal += digit;
        }
        mNumbers.set(mNumbers.size() - 1, lastVal);
        if (mEventHandler != null) mEventHandler.onResultChanged(getFormula(), getResult());
    }

    private void inputDel() {
        if (mNumbers.size() <= 0) return;
        String lastVal = mNumbers.get(mNumbers.size() - 1);
        StringBuilder sb = new StringBuilder(lastVal);
        // E-notation segments are not edited character by character: a trailing operator is
        // removed, otherwise the whole value is cleared.
        if (lastVal.indexOf("E") > 0) {
            if (lastVal.endsWith("+") || lastVal.endsWith("-") || lastVal.endsWith("*") || lastVal.endsWith("/")) {
                sb.deleteCharAt(sb.length() - 1);
                mNumbers.set(mNumbers.size() - 1, sb.toString()); //delete the trailing opt
            } else {
                mNumbers.set(mNumbers.size() - 1, "");   //clear E result
            }
        } else {
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                mNumbers.set(mNumbers.size() - 1, sb.toString());
            } else {
                // A one-character segment disappears; the previous segment keeps its trailing
                // operator, so ["12+", "3"] becomes ["12+"] and a further delete gives ["12"].
                if (mNumbers.size() > 1) {
                    mNumbers.remove(mNumbers.size() - 1);
                } else mNumbers.set(mNumbers.size() - 1, "");
            }
        }
        if (mEventHandler != null) mEventHandler.onResultChanged(getFormula(), getResult());
    }

    private void inputOpt(String opt) {
        // Operators are ignored until some segment exists.
        if (mNumbers.size() <= 0) return;
        String lastVal = mNumbers.get(mNumbers.size() - 1);
        // A minus on an empty first segment becomes the segment "-"; getResult reads it as 0 minus
        // the next number.
        if (mNumbers.size() == 1 && lastVal.isEmpty() && opt.equals("-")) { //only handle negative numbers at the beginning
            mNumbers.set(0, "-");
        } else {
            if (lastVal.isEmpty()) return;
            // Pressing an operator after a zero-like divisor such as "8/", "0" is refused, so the
            // zero cannot be closed into the expression.
            if (lastVal.equals("0") || lastVal.equals("0.") || lastVal.equals(".")) {
                if (mNumbers.size() > 1) {
                    //do not accept a zero divisor
                    String preLastVal = mNumbers.get(mNumbers.size() - 2);
                    if (preLastVal.endsWith("/")) return;
                }
            }
            StringBuilder sb = new StringBuilder(lastVal);
            // A second operator replaces the first: "12+" then * gives "12*".
            if (lastVal.endsWith("+") || lastVal.endsWith("-") || lastVal.endsWith("*") || lastVal.endsWith("/")) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(opt);
            mNumbers.set(mNumbers.size() - 1, sb.toString());
        }
        if (mEventHandler != null) mEventHandler.onResultChanged(getFormula(), getResult());
    }

    private String getFormula() {
        String prefix = "";
        String suffix = "";
        // Example: ["12+", "3"] gives "(12+;3;)", while ["12"] gives "12;" with no parentheses.
        if (mNumbers.size() > 1) {
            prefix = "(";
            suffix = ")";
        }
        StringBuilder sb = new StringBuilder(prefix);
        for (String num : mNumbers) {
            sb.append(num).append(";");
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * A formula without "(" has a single segment, i.e. a plain value; null also counts as one.
     */
    static boolean isResult(String formula) {
        if (formula == null) return true;
        return !formula.contains("(");
    }

    static String formatFormula(String formula) {
        // Example: "(12+;3;)" displays as "(12+3)".
        return formula.replace(";", "");
    }

    /**
     * Each segment's trailing operator applies to the next segment. Example ["2+", "3*", "4"]: 2
     * is pushed, 3 is pushed, then * pops 3 and pushes 3 * 4 = 12; the sum is 2 + 12 = 14.
     */
    private double getResult() {
        double sum = 0;
        List<Double> segList = new ArrayList<>();
        String lastOpt = "";
        for (String num : mNumbers) {
            String nextOpt = "";
            double n = 0;
            if (num.endsWith("+") || num.endsWith("-") || num.endsWith("*") || num.endsWith("/")) {
                nextOpt = num.substring(num.length() - 1);
                num = num.substring(0, num.length() - 1);
            }
            try {
                // Unparseable text such as "", "-" with its operator removed, or "." counts as 0
                // via the catch.
                n = Double.parseDouble(num);
                log("n " + n);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            switch (lastOpt) {
                case "*":
                    if (segList.size() > 0) {
                        double last = segList.get(segList.size() - 1);
                        segList.remove(segList.size() - 1);
                        log(last + " * " + n);
                        n = last * n;
                        log("  = " + n);
                    }
                    break;
                case "/":
                    if (segList.size() > 0) {
                        double last = segList.get(segList.size() - 1);
                        segList.remove(segList.size() - 1);
                        // Dividing by zero yields 0 rather than infinity.
                        n = n != 0 ? last / n : 0;  //check zero
                    }
                    break;
                case "-":
                    // Negating here lets a later * or / fold in the sign: ["5-", "2*", "3"] sums 5
                    // + (-6) = -1.
                    n = -n;
                    break;
            }
            segList.add(n);
            lastOpt = nextOpt;
        }
        for (double seg : segList) {
            sum += seg;
        }
        return sum;
    }

    static String formatAmountString(double amount) {
        log("amount " + amount);
        // Two decimals rounded half up, then trailing zeros trimmed: 1.00 shows "1" and 1234.50
        // shows "1234.5".
        DecimalFormat format = new DecimalFormat("0.00");
        format.setRoundingMode(RoundingMode.HALF_UP);
        String a = format.format(amount);
        log("a " + a);
        if (a.endsWith(".00")) {
            a = a.substring(0, a.length() - 3);
        } else if (a.endsWith("0")){
            a = a.substring(0, a.length() - 1);
        }
        // Past 8 characters without a dot, or 9 with one, the value switches to E notation:
        // 123456789 and 12345678.9 both do.
        int digitN = (a.indexOf('.') >= 0) ? 9 : 8;
        log("b " + a);
        if (a.length() > digitN) {
            format.applyPattern("#.###E0");
            a = format.format(amount);
            // The "#" pattern drops trailing fraction zeros; when that leaves fewer than five
            // characters before E, "#.000E0" reformats with three fixed fraction digits.
            if (a.indexOf('E') < 5) {
                format.applyPattern("#.000E0");
                a = format.format(amount);
            }
        }
        log("c " + a);
        return a;
    }

    private static void log(String msg) {
    }
}

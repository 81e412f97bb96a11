package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the home screen and the settings rest on. */
public class RulesTest {
    @Test
    public void defaultAmountChoicesClampAndRoundUp() {
        assertEquals(9, Configs.getDefaultAmountMax());
        assertEquals(1, Configs.getDefaultAmountAt(-3));
        assertEquals(200, Configs.getDefaultAmountAt(3));
        assertEquals(10000, Configs.getDefaultAmountAt(20));
        assertEquals(3, Configs.getDefaultAmountIndex(150));
        assertEquals(0, Configs.getDefaultAmountIndex(1));
        assertEquals(8, Configs.getDefaultAmountIndex(20000));
    }
}

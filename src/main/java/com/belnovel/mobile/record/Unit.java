package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;

public class Unit {

    private Unit() {
    }

    public enum Weight {
        Kilograms(BigDecimal.ONE),
        Pounds(new BigDecimal("0.45359237")),
        Stones(new BigDecimal("6.35029318"));

        private final BigDecimal kilograms;

        Weight(BigDecimal kilograms) {
            this.kilograms = kilograms;
        }

        /**
         * The value, given in this unit, in the other unit.
         */
        public BigDecimal convert(BigDecimal value, Weight to) {
            if (this == to) {
                return value;
            }
            return value.multiply(kilograms).divide(to.kilograms, MathContext.DECIMAL64);
        }
    }

    /**
     * The BLE Glucose service's units: kg/L and mol/L.
     */
    public enum Glucose {
        KGL,
        MOLL
    }
}

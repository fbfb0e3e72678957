/*
 * Builds lookup tables that turn enum constants into case numbers starting at 1, indexed by each
 * constant's ordinal. Each array is sized to its enum's value count, so any constant not listed
 * keeps 0. All four tables are filled once, in the static block, when the class is first loaded.
 */
package com.midedex;

import com.midedex.models.AnalyticsState;
import com.midedex.models.LibState;
import com.midedex.models.SmvUserType;

public final class StateSwitchMaps {
    public static final int[] $SwitchMap$com$midedex$models$LibState = new int[LibState.values().length];
    public static final int[] $SwitchMap$com$midedex$models$AnalyticsState;
    public static final int[] $SwitchMap$com$midedex$models$SmvUserType;
    /**
     * A second LibState table, filled further down with the same three constants and the same
     * numbers as the first.
     */
    public static final int[] $SwitchMap$com$midedex$models$LibState$;

    static {
        // The three LibState constants are kept in locals so both LibState tables can reuse them.
        LibState notInitialized = LibState.LibNotInitialized;
        $SwitchMap$com$midedex$models$LibState[notInitialized.ordinal()] = 1;
        LibState initializing = LibState.LibInitializing;
        $SwitchMap$com$midedex$models$LibState[initializing.ordinal()] = 2;
        LibState initialized = LibState.LibInitialized;
        $SwitchMap$com$midedex$models$LibState[initialized.ordinal()] = 3;
        $SwitchMap$com$midedex$models$AnalyticsState = new int[AnalyticsState.values().length];
        $SwitchMap$com$midedex$models$AnalyticsState[AnalyticsState.AnalyticsInitialized.ordinal()] = 1;
        $SwitchMap$com$midedex$models$AnalyticsState[AnalyticsState.AnalyticsNotInitialized.ordinal()] = 2;
        $SwitchMap$com$midedex$models$SmvUserType = new int[SmvUserType.values().length];
        $SwitchMap$com$midedex$models$SmvUserType[SmvUserType.MAIL.ordinal()] = 1;
        $SwitchMap$com$midedex$models$SmvUserType[SmvUserType.MSISDN.ordinal()] = 2;
        // Same mapping as the first LibState table: LibNotInitialized gives 1, LibInitializing
        // gives 2 and LibInitialized gives 3.
        $SwitchMap$com$midedex$models$LibState$ = new int[LibState.values().length];
        $SwitchMap$com$midedex$models$LibState$[notInitialized.ordinal()] = 1;
        $SwitchMap$com$midedex$models$LibState$[initializing.ordinal()] = 2;
        $SwitchMap$com$midedex$models$LibState$[initialized.ordinal()] = 3;
    }
}

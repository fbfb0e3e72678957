/*
 * Maps the StatisticType constants SCREEN, VOD, LIVE and SESSION to case numbers 1 through 4 by
 * ordinal, filled once when the class loads; any other constant in that enum maps to 0.
 */
package com.midedex.analytics;

import com.midedex.analytics.event.StatisticType;

public final class StatisticTypeSwitchMaps {
    public static final int[] $SwitchMap$com$midedex$analytics$model$StatisticType = new int[StatisticType.values().length];

    static {
        $SwitchMap$com$midedex$analytics$model$StatisticType[StatisticType.SCREEN.ordinal()] = 1;
        $SwitchMap$com$midedex$analytics$model$StatisticType[StatisticType.VOD.ordinal()] = 2;
        $SwitchMap$com$midedex$analytics$model$StatisticType[StatisticType.LIVE.ordinal()] = 3;
        $SwitchMap$com$midedex$analytics$model$StatisticType[StatisticType.SESSION.ordinal()] = 4;
    }
}

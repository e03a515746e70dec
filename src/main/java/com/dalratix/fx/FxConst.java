/*
 * Defines the effect type ids used to create effect pages and, for each effect, the integer index
 * of each of its parameters. Every parameter class extends Fx, so all of them share ENABLED at 0
 * and MIX at 1, and each numbers its own parameters from _NEXT + 1, which is 2.
 */
package com.dalratix.fx;

public final class FxConst {

    /**
     * Ids 0 to 8 are matched one by one by the switch in FxPagerAdapter.add and are also used as
     * indexes into fx_list_array for page titles.
     */
    public static final int FX_DELAY = 0;
    public static final int FX_FILTER = 1;
    public static final int FX_COMPRESSOR = 2;
    public static final int FX_DISTORTION = 3;
    public static final int FX_BITCRUSHER = 4;
    public static final int FX_REVERB = 5;
    public static final int FX_OVERDRIVE = 6;
    public static final int FX_GAIN = 7;
    public static final int FX_TREMOLO = 8;

    private static class Fx {
        public static final int ENABLED = 0;
        public static final int MIX = 1;
        /**
         * The last shared index; subclasses start their own parameters one above it.
         */
        protected static final int _NEXT = 1;
    }

    public static final class Delay extends Fx {
        /**
         * Максимальная задержка в миллисекундах
         */
        public static final int DELAY = _NEXT + 1;
        /**
         * Глубина эхо (обратная связь)
         */
        public static final int FEEDBACK = DELAY + 1;
    }

    /**
     * CUTOFF, RESONANCE and TYPE take indexes 2, 3 and 4. The TYPE_ values reuse 0 to 2, the same
     * numbers as ENABLED, MIX and CUTOFF, so they form a separate number set from the indexes.
     */
    public static final class Filter extends Fx {
        public static final int TYPE_LP = 0;
        public static final int TYPE_HP = 1;
        public static final int TYPE_BP = 2;
        public static final int CUTOFF = _NEXT + 1;
        public static final int RESONANCE = CUTOFF + 1;
        public static final int TYPE = RESONANCE + 1;
    }

    public static final class Compressor extends Fx {
        public static final int RATIO = _NEXT + 1;
        public static final int THRESHOLD = RATIO + 1;
        public static final int ATTACK = THRESHOLD + 1;
        public static final int RELEASE = ATTACK + 1;
    }

    /**
     * The indexes run DRIVE 2, MASTER 3, CLIPPING 4, THRESHOLD 5 and K 6. MASTER through THRESHOLD
     * are literals that line up only while _NEXT is 1. The CLIPPING_ values 0 to 2 are a separate
     * set.
     */
    public static final class Distortion extends Fx {
        public static final int CLIPPING_HARD = 0;
        public static final int CLIPPING_SOFT = 1;
        public static final int CLIPPING_EXP = 2;
        /**
         * Сила дисторшена
         */
        public static final int DRIVE = _NEXT + 1;
        public static final int MASTER = 3;
        public static final int CLIPPING = 4;
        public static final int THRESHOLD = 5;
        public static final int K = _NEXT + 5;
    }

    /**
     * BITS_MIN and BITS_MAX bound the bit depth to 1..16. BITS and FREQ sit at indexes 2 and 3.
     */
    public static final class Bitcrusher extends Fx {
        public static final int BITS_MIN = 1;
        public static final int BITS_MAX = 16;
        /**
         * Разрядность цифрового звука
         */
        public static final int BITS = _NEXT + 1;
        /**
         * Желаемая частота
         */
        public static final int FREQ = _NEXT + 2;
    }

    /**
     * ROOM through MODE take indexes 2 to 7. MODE_NORMAL and MODE_FREEZE are a separate pair of
     * values.
     */
    public static final class Reverb extends Fx {
        public static final int MODE_NORMAL = 0;
        public static final int MODE_FREEZE = 1;
        public static final int ROOM = _NEXT + 1;
        public static final int DAMP = ROOM + 1;
        public static final int WET = DAMP + 1;
        public static final int DRY = WET + 1;
        public static final int WIDTH = DRY + 1;
        public static final int MODE = WIDTH + 1;
    }

    public static final class Overdrive extends Fx {
        /**
         * Сила искажения
         */
        public static final int DRIVE = _NEXT + 1;
    }

    public static final class Gain extends Fx {
        public static final int GAIN = _NEXT + 1;
    }

    public static final class Tremolo extends Fx {
        public static final int HEIGHT = _NEXT + 1;
        public static final int FREQ = HEIGHT + 1;
    }
}

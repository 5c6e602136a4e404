package com.calnovo.mediasession;

/* R.java
   =====================================================================
   PURPOSE:  Android resources identifier class
   =====================================================================
*/

/* STRUCT :     R
 *
 * PURPOSE  :   collects R resources
 */

public final class R
{
    private R() {}

    /* DRAWABLE
     */

    public static final class drawable
    {
        public static int ic_baseline_skip_previous_24 = 2131165278;
        public static int ic_baseline_skip_next_24     = 2131165277;
        public static int ic_baseline_play_arrow_24    = 2131165275;
        public static int ic_baseline_pause_24         = 2131165274;
        public static int ic_baseline_stop_24          = 2131165279;
        public static int ic_baseline_volume_up_24     = 2131165280;

        public static int ic_baseline_forward_30_24    = 2131165273;
        public static int ic_baseline_replay_30_24     = 2131165276;

        private drawable() {}
    }

}

public final class AssetTable
{
    public static final String[] fileNames;
    public static final int[] fileTypes;
    public static final String[] resourceNames;
    public static final int[] resourceSizes;
    
    static {
        fileNames = new String[] { "/", "b.mbf", "sbs.mbf", "sc4.mbf", "sme.mbf" };
        fileTypes = new int[] { 0, 1, 1, 1, 1 };
        resourceNames = new String[] { "BS_CO_med_fnt.rff", "BS_CO_med_fnt_001.png", "BS_CO_med_fnt_002.png", "BS_CO_med_fnt_003.png", "C4_b_fx_001.png", "C4_b_hud_001.png", "C4_b_hud_002.png", "C4_b_pcr_001.png", "C4_b_tst_001.png", "b_dmy_001.png", null, "b_dmy_003.png", null, "b_dmy_004.png", null, "b_fx_001.png", null, "b_hud_001.png", null, "b_pcr_001.png", null, "b_sfk_000_BS.png", null, "b_sfk_000_C4.png", null, "b_spl_002_BSC4_de.png", null, "b_spl_002_BSC4_en.png", null, "b_spl_002_BSC4_es-es.png", null, "b_spl_002_BSC4_fr-fr.png", null, "b_spl_002_BSC4_it.png", null, "b_spl_002_BSC4_us.png", null, "b_spl_006_BSC4.png", null, "b_spl_007_BSC4.png", null, "b_spl_008_BSC4.png", null, "b_spl_012_BSC4.png", null, "icon.png", "charmap", "hdr", "moregames", "t_de", "t_en", "t_es-es", "t_fr-fr", "t_it", null, null, null, null, null };
        resourceSizes = new int[] { 1860, 577, 577, 577, 397, 151, 1016, 279, 353, 393, -1, 967, -1, 55, -1, 866, -1, 983, -1, 2559, -1, 324, -1, 335, -1, 1008, -1, 772, -1, 930, -1, 866, -1, 879, -1, 903, -1, 1975, -1, 1121, -1, 4680, -1, 263, -1, 292, 256, 207, 63, 4008, 3539, 3982, 4122, 3804, -1, -1, -1, -1, -1 };
    }
}

/**
 * Holds two pairs of parallel lookup arrays matched by index: fileNames with fileTypes, where the
 * first name "/" has type 0 and every other name has type 1, and resourceNames with resourceSizes.
 */
public final class AssetTable
{
    public static final String[] fileNames;
    public static final int[] fileTypes;
    public static final String[] resourceNames;
    public static final int[] resourceSizes;
    
    static {
        fileNames = new String[] { "/", "b.mbf", "sbs.mbf", "sc4.mbf", "sme.mbf" };
        fileTypes = new int[] { 0, 1, 1, 1, 1 };
        // The 59 names line up one for one with resourceSizes, so code must read both arrays with
        // the same index.
        resourceNames = new String[] { "BS_CO_med_fnt.rff", "BS_CO_med_fnt_001.png", "BS_CO_med_fnt_002.png", "BS_CO_med_fnt_003.png", "C4_b_fx_001.png", "C4_b_hud_001.png", "C4_b_hud_002.png", "C4_b_pcr_001.png", "C4_b_tst_001.png", "b_dmy_001.png", null, "b_dmy_003.png", null, "b_dmy_004.png", null, "b_fx_001.png", null, "b_hud_001.png", null, "b_pcr_001.png", null, "b_sfk_000_BS.png", null, "b_sfk_000_C4.png", null, "b_spl_002_BSC4_de.png", null, "b_spl_002_BSC4_en.png", null, "b_spl_002_BSC4_es-es.png", null, "b_spl_002_BSC4_fr-fr.png", null, "b_spl_002_BSC4_it.png", null, "b_spl_002_BSC4_us.png", null, "b_spl_006_BSC4.png", null, "b_spl_007_BSC4.png", null, "b_spl_008_BSC4.png", null, "b_spl_012_BSC4.png", null, "icon.png", "charmap", "hdr", "moregames", "t_de", "t_en", "t_es-es", "t_fr-fr", "t_it", null, null, null, null, null };
        // Every -1 here sits at the index of a null name, and every null name has -1, so either
        // array can be used to skip empty slots.
        resourceSizes = new int[] { 576, 2263, 2263, 2233, 150, 131, 131, 101, 114, 79, -1, 79, -1, 79, -1, 79, -1, 79, -1, 230, -1, 365, -1, 146, -1, 191, -1, 191, -1, 191, -1, 191, -1, 191, -1, 191, -1, 224, -1, 201, -1, 299, -1, 340, -1, 112, 256, 27, 56, 1555, 1334, 1560, 1583, 1582, -1, -1, -1, -1, -1 };
    }
}

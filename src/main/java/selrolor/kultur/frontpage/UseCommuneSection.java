/*
 * Pairs the two tile images with the two labels at the same index, and defines the section's tile
 * colour as ARGB with alpha 0xcc.
 */
package selrolor.kultur.frontpage;

import selrolor.kultur.thisted.R;

public class UseCommuneSection {

	public static int[] subCatImgs = new int[] { 
        R.drawable.hul_i_vej,
        R.drawable.flere_muligheder
	};

	public static String[] subCatStrings = new String[] { 
        "Rapporter hul i vej", 
        "Kommende muligheder"
    };

	public static int textViewBgColorTransp = 0xccf69222;
}

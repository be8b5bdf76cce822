package norveNor;

/**
 * Holds constants: an AdMob unit id with a test-mode flag, and three float values labelled as
 * Google Analytics revenue, shipping and tax.
 */
public interface Define {
	 //admob
	public static final String ADMOB_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static final boolean ADMOB_TEST_MODE = true; // for publish it set false.
	
	public static final float GOOGLE_ANALYTICS_REVENUE = 0.7f;
	public static final float GOOGLE_ANALYTICS_SHIPPING = 0f;
	public static final float GOOGLE_ANALYTICS_TAX = 0.05f;
	
}

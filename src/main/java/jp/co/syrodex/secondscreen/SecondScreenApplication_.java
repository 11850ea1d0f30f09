package jp.co.syrodex.secondscreen;

/**
 * Subclass of SecondScreenApplication that keeps the running instance for getInstance(). The
 * manifest names this class.
 */
public final class SecondScreenApplication_
		extends SecondScreenApplication {

	private static SecondScreenApplication INSTANCE_;

	public static SecondScreenApplication getInstance() {
		return INSTANCE_;
	}

	@Override
	public void onCreate() {
		INSTANCE_ = this;
		super.onCreate();
	}
}

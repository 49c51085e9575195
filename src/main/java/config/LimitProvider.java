package config;

/**
 * The basic implementation of the limit provider.
 *
 */
public class LimitProvider {
		
		public LimitProvider() {
			super();
		}
		/**
		 * Returns the default limit.
		 */
		public int getLimit() {
			// Fixed at 100; a subclass may override this method for another limit.
			return 100;
		}
	}

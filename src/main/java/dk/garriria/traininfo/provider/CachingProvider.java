/*
 * Contract for providers that keep cached lookups and can drop stale ones.
 */
package dk.garriria.traininfo.provider;

public interface CachingProvider {
	public void purgeOldEntries();
}

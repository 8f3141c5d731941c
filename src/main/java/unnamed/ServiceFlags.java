/*
 * Reports separately whether a service is bound and whether it is connected.
 */
package unnamed;

public interface ServiceFlags {
    public boolean isBound();
    public boolean isConnected();
}

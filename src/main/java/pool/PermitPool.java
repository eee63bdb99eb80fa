package pool;

import java.util.Collection;

import observable.Setting;

/**
 * A pool for permits.
 */
public interface PermitPool extends PermitSource {
    
    /**
     * Returns immediately, if a permit is available, or null if not.
     */
    @Override
    Permit tryAcquire();   // or null
   
    
    /**
     * Blocks until {@code count} permits are available.
     */
    Collection<Permit> acquire(int count) throws InterruptedException, PermitRequestException;
    
    /**
     * Observable count of permits available without waiting.
     */
    Setting<Integer> getAvailability();
    
    /**
     * Thrown by acquire when a request cannot be granted.
     */
    public static class PermitRequestException extends Exception {
        
    }
}

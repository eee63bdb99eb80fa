/*
 * Buffers permits bought from a delegate pool and lends them out again in FIFO order, all under
 * one fair lock. addPermits pulls permits from the delegate into an idle queue and raises total.
 * acquire queues a Waiter and takes idle permits once enough are free; tryAcquire takes one only
 * when nobody waits. Each handed-out permit is wrapped so that closing it returns it to the idle
 * queue, or closes the underlying permit once shrink has lowered total. availability reports 0
 * while any waiter is queued, else the idle count.
 */
package pool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import observable.BooleanValueProvider;
import observable.Setting;
import common.Releasable;

public class BufferedPermitPool implements PermitPool, Releasable {

	private final PermitPool delegate;
	private final ReentrantLock lock;
	private final ArrayDeque<Waiter> waiters;
	private final ArrayDeque<Permit> idlePermits;
	/**
	 * Permits owned by this pool: raised by addPermits, lowered by shrink. Permits lent out still
	 * count toward it.
	 */
	private int total;
	private final BooleanValueProvider<Integer> availability;

	public BufferedPermitPool(PermitPool delegate) {
		this.delegate = delegate;
		this.lock = new ReentrantLock(true);
		this.waiters = new ArrayDeque<Waiter>();
		this.idlePermits = new ArrayDeque<>();
		this.total = 0;
		this.availability = new BooleanValueProvider<Integer>(0);
	}

	private void signalWaiters() {
		lock.lock();
		try {
			List<Waiter> unservableWaiters = new ArrayList<>();
			for (Waiter waiter : waiters) {
				// Only waiters whose request now exceeds total are woken; their retry in
				// takeIdlePermits throws PermitRequestException instead of waiting forever.
				if (waiter.getPermits() > total) {
					unservableWaiters.add(waiter);
				}
			}

			for (Waiter waiter : unservableWaiters) {
				waiter.getCondition().signal();
			}
		} finally {
			lock.unlock();
		}
	}

	private void publishAvailability() {
		lock.lock();
		try {
			availability.update(waiters.size() != 0 ? 0 : idlePermits.size());
		} finally {
			lock.unlock();
		}
	}

	private Collection<Permit> awaitPermits(int permits) throws InterruptedException, PermitRequestException {
		lock.lock();
		try {
			// Idle permits are taken at once only when nobody is queued, so a newcomer cannot
			// overtake earlier waiters.
			List<Permit> permitList = waiters.isEmpty() ? takeIdlePermits(permits) : null;

			Waiter waiter = new Waiter(lock.newCondition(), permits);
			waiters.add(waiter);
			publishAvailability();
			while (permitList == null) {
				try {
					waiter.getCondition().await();
					// A null result means another caller took the permits first, so the loop waits
					// again.
					permitList = takeIdlePermits(permits);
				} catch (Throwable e) {
					// Covers interruption and a PermitRequestException after a shrink; the waiter
					// stays queued until it leaves here.
					waiters.remove(waiter);
					throw e;
				}
			}
			waiters.remove(waiter);
			publishAvailability();

			return permitList;
		} finally {
			lock.unlock();
		}
	}

	private void drainAll() {
		lock.lock();
		try {
			shrink(total);
		} finally {
			lock.unlock();
		}
	}

	private void wakeWaiters() {
		lock.lock();
		try {
			int available = idlePermits.size();

			for (Waiter waiter : waiters) {
				// Signals are handed out from the head and stop at the first request that doesn't
				// fit. With 3 idle and requests of 2, 2, 1, only the first is woken: 3-2 leaves 1,
				// and 2 > 1 stops the loop.
				if (waiter.getPermits() <= available) {
					available -= waiter.getPermits();
					waiter.getCondition().signal();
				} else {
					break;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private List<Permit> takeIdlePermits(int permits) throws PermitRequestException {
		List<Permit> permitList = new ArrayList<>();
		lock.lock();
		try {
			// A request larger than total can never be filled, so it fails here. A request that
			// fits total but not the idle count returns null, and the caller waits.
			if (permits > total) {
				throw new PermitRequestException();
			}

			if (idlePermits.size() < permits) {
				return null;
			}
			for (int i = 0; i < permits; ++i) {
				permitList.add(idlePermits.remove());
			}
			publishAvailability();
		} finally {
			lock.unlock();
		}

		return permitList;
	}

	public void shrink(int count) {
		if (count <= 0) {
			return;
		}

		List<Permit> toClose = new ArrayList<>();
		lock.lock();
		try {
			int total = this.total;
			// Only idle permits are closed here. Lent permits are closed later by
			// ReturnablePermit.close when it finds the idle queue already full.
			if (count > total) {
				count = total;
			}
			total -= count;
			this.total = total;
			int totalToClose = Math.min(idlePermits.size(), count);
			for (int i = 0; i < totalToClose; ++i) {
				Permit permit = idlePermits.remove();
				toClose.add(permit);
			}
			signalWaiters();
		} finally {
			lock.unlock();
		}

		// Underlying permits are closed after the lock is released.
		for (Permit permit : toClose) {
			permit.close();
		}

		publishAvailability();
	}

	/**
	 * Returns immediately, if a permit is available, or null if not.
	 */
	@Override
	public Permit tryAcquire() {
		lock.lock();
		try {
			// Refuses while anyone is queued, so it never jumps ahead of a blocked acquire.
			if (idlePermits.isEmpty() || waiters.size() > 0) {
				return null;
			}
			Permit permit = idlePermits.remove();
			publishAvailability();
			return new ReturnablePermit(permit);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void close() {
		drainAll();
	}

	@Override
	public Collection<Permit> acquire(int count) throws InterruptedException, PermitRequestException {
		Collection<Permit> permitList = awaitPermits(count);

		List<Permit> returnablePermits = new ArrayList<>();
		for (Permit permit : permitList) {
			returnablePermits.add(new ReturnablePermit(permit));
		}
		return returnablePermits;
	}

	@Override
	public Setting<Integer> getAvailability() {
		return availability;
	}

	private class ReturnablePermit implements Permit {

		private final Permit permit;
		private final AtomicBoolean closed;

		private ReturnablePermit(Permit permit) {
			this.permit = permit;
			this.closed = new AtomicBoolean(false);
		}

		@Override
		public void close() {
			// getAndSet makes repeated closes no-ops, so a permit cannot be returned twice.
			if (closed.getAndSet(true)) {
				return;
			}
			boolean doClose;
			lock.lock();
			try {
				// An idle count equal to total means a returning permit is surplus. Example:
				// shrink from 4 to 0 with 2 lent closes the 2 idle ones; when a lent one returns,
				// idle 0 equals total 0, so it is closed.
				doClose = idlePermits.size() == total;
				if (!doClose) {
					idlePermits.add(permit);
					publishAvailability();
					wakeWaiters();
				}
			} finally {
				lock.unlock();
			}

			// if the pool has shrunk, do not return the permit
			if (doClose) {
				permit.close();
			}
		}

	}

	private static class Waiter {

		private final Condition condition;
		private final int permits;

		private Waiter(Condition condition, int permits) {
			this.condition = condition;
			this.permits = permits;
		}

		public Condition getCondition() {
			return condition;
		}

		public int getPermits() {
			return permits;
		}

	}

	public void addPermits(int count) throws InterruptedException, PermitRequestException {
		// The delegate may block here before this pool's lock is taken; total rises only after the
		// permits have arrived.
		Collection<Permit> permits = delegate.acquire(count);
		lock.lock();
		try {
			total += count;
			for (Permit permit : permits) {
				idlePermits.add(permit);
			}
			wakeWaiters();
		} finally {
			lock.unlock();
		}
		publishAvailability();
	}

}

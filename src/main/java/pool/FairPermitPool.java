package pool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import observable.Setting;
import common.Releasable;

/**
 * A pool that enforces FIFO on waiters and holds a maximum of {@code capacity}
 * permits.
 */
public final class FairPermitPool implements PermitPool, Releasable {

	private final int capacity;
	private final ReentrantLock lock;
	private int available;
	private final LinkedList<Waiter> waiters;
	private boolean closed; // shutdown
	private final BooleanValueProvider<Integer> availability;

	/**
	 * Construct a pool with {@code capacity} permits.
	 * 
	 * @param capacity the number of permits
	 * @param clues container this pool is added to
	 */
	public FairPermitPool(int capacity, CompositeDisposable clues) {
		this.capacity = capacity;
		this.lock = new ReentrantLock(true);
		this.available = capacity;
		this.waiters = new LinkedList<Waiter>();
		this.closed = false;
		this.availability = new BooleanValueProvider<Integer>(capacity);
		clues.add(this);
	}

	/*
	 * Returns one permit to the pool and signals the waiters at the head of the
	 * queue that can now be satisfied.
	 */
	private void wakeWaiters() {
		lock.lock();
		try {
			// The released permit goes back into the field first; the local copy only tracks what
			// is left for the waiters being woken.
			int available = this.available + 1;
			this.available = available;

			Iterator<Waiter> iterator = waiters.iterator();
			Waiter waiter = iterator.hasNext() ? iterator.next() : null;

			while (waiter != null && waiter.getPermits() <= available) {
				// Reserve the head waiter's share locally, so the next one is signalled only if
				// the remainder covers it: with 3 available and two waiters needing 2, only the
				// first wakes.
				available -= waiter.getPermits();
				waiter.getCondition().signal();
				// It stays queued until its own finally remove, so a later release can signal it
				// again if its permits were taken before it ran.
				waiter = iterator.hasNext() ? iterator.next() : null;
			}
		} finally {
			lock.unlock();
		}
	}

	private void publishAvailability() {
		// Reports 0 while closed or while anyone waits, because tryAcquire refuses then.
		if (closed || waiters.isEmpty() == false) {
			availability.update(0);
		} else {
			availability.update(available);
		}
	}

	/**
	 * Returns a {@code Permit} immediately, or null if the pool is closed, has
	 * waiters or has no available permits.
	 */
	@Override
	public Permit tryAcquire() {
		lock.lock();
		try {
			// Refusing while waiters are queued keeps a caller from jumping ahead of them.
			if (closed || waiters.isEmpty() == false || available < 1) {
				return null;
			}
			--available;
			publishAvailability();
			return new FairPermit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Closes the pool and wakes all waiters, which then fail with a
	 * {@code PermitRequestException}.
	 */
	@Override
	public void close() {
		lock.lock();
		try {
			if (closed) {
				return;
			}

			closed = true;

			Iterator<Waiter> iterator = waiters.iterator();
			while (iterator.hasNext()) {
				iterator.next().getCondition().signal();
			}

			publishAvailability();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the requested number of {@code Permit}s or throws a
	 * {@code PermitRequestException} if the specified number of {@code Permit}s cannot be
	 * acquired.
	 */
	@Override
	public Collection<Permit> acquire(int permits) throws InterruptedException, PermitRequestException {
		lock.lock();
		try {
			// A request above capacity could never be met, so it fails at once; zero permits
			// yields an empty list unless closed.
			if (permits > capacity || permits < 0) {
				throw new PermitRequestException();
			}
			Waiter waiter = new Waiter(permits, lock.newCondition());

			waiters.addLast(waiter);
			publishAvailability();

			try {
				while (available < permits && closed == false) {
					waiter.getCondition().await();
				}

				// Checked after the loop, so close wins even when enough permits became free.
				if (closed) {
					throw new PermitRequestException();
				}

				available -= permits;
				publishAvailability();
				List<Permit> permitList = new ArrayList<>();
				for (int i = 0; i < permits; ++i) {
					permitList.add(new FairPermit());
				}
				return permitList;
			} finally {
				// Runs on success, interruption or close, so no departed waiter stays queued.
				waiters.remove(waiter);
				publishAvailability();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Setting<Integer> getAvailability() {
		return availability;
	}

	private class FairPermit implements Permit {

		private final AtomicBoolean closed;

		public FairPermit() {
			this.closed = new AtomicBoolean(false);
		}

		/**
		 * Returns this permit to the pool; later calls do nothing.
		 */
		@Override
		public void close() {
			// Only the first close returns a permit; without this, repeated closes would push
			// available past capacity.
			if (!closed.getAndSet(true)) {
				lock.lock();
				try {
					wakeWaiters();
					publishAvailability();
				} finally {
					lock.unlock();
				}
			}
		}

	}

	private class Waiter {
		private final int permits;
		private final Condition condition;

		private Waiter(int permits, Condition condition) {
			this.permits = permits;
			this.condition = condition;
		}

		public Condition getCondition() {
			return condition;
		}

		public int getPermits() {
			return permits;
		}

	}

}

/*
 * Checks RabbitmqFactory against a live broker. Connections are cached per setting key and
 * replaced once closed, even under concurrent callers. Regions fall back on mq.server. Bad
 * settings are refused on every call, and TLS and certificate login work. Deliveries must run on
 * the factory's pool with the thread's operation context cleared after each one. Settings are
 * passed as newline-separated key=value text in system properties.
 */
package kd.bos.rabbitmq;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.exception.KDException;

/**
 * Runs against the local broker started by .ci/broker.
 */
class RabbitmqFactoryTest {
	/**
	 * No port, so the connection relies on the factory's default port.
	 */
	private static final String GUEST = "host=localhost\nuser=guest\npassword=guest\nvhost=/\n";
	/**
	 * TLS settings on port 5671, completed per test with a user or a certificate.
	 */
	private static final String TLS = "host=localhost\nport=5671\nvhost=/\nssl.enable=true\n";

	@Test
	void getConnectionHandsOutTheOpenConnectionAndReplacesAClosedOne() throws Exception {
		// The password is given in the encoded form Encrypters reads, so the connection only logs
		// in if the factory decodes it.
		String password = "base64:" + Base64.getEncoder().encodeToString("guest".getBytes(StandardCharsets.UTF_8));
		System.setProperty("mq.server.plain", GUEST.replace("password=guest", "password=" + password));
		Connection first = RabbitmqFactory.getConnection("mq.server.plain");
		// A second call with the same key must return the very same open connection.
		assertSame(first, RabbitmqFactory.getConnection("mq.server.plain"));
		try (Channel channel = first.createChannel()) {
			String queue = channel.queueDeclare().getQueue();
			BlockingQueue<String> threads = new LinkedBlockingQueue<>();
			Map<String, OperationContext> contexts = new ConcurrentHashMap<>();
			channel.basicConsume(queue, true, (tag, delivery) -> {
				// a delivery's operation context is removed from its thread when its task ends
				OperationContext context = OperationContextCreator.getOrCreateForMq();
				String thread = Thread.currentThread().getName();
				// put returns the thread's previous context. If the context had not been removed,
				// the same object comes back and the queued text starts with "context kept on",
				// which fails the prefix check below.
				threads.add(contexts.put(thread, context) == context ? "context kept on " + thread : thread);
			}, tag -> {
			});
			// three deliveries one after another on the pool's two threads: one thread takes two
			for (int i = 0; i < 3; i++) {
				channel.basicPublish("", queue, null, "hello".getBytes(StandardCharsets.UTF_8));
				String thread = threads.poll(10, TimeUnit.SECONDS);
				assertTrue(thread != null && thread.startsWith("MQ-rabbit-pool-"), thread);
				// Gives the delivery's task time to end after the callback has queued its result,
				// so the context is removed before the next publish.
				Thread.sleep(100);
			}
		}
		// Once the cached connection is closed, the next call must open a new one rather than hand
		// back the dead one.
		first.close();
		Connection second = RabbitmqFactory.getConnection("mq.server.plain");
		assertNotSame(first, second);
		assertTrue(second.isOpen());
		closesWhileOthersAsk(() -> RabbitmqFactory.getConnection("mq.server.plain"));
	}

	@Test
	void getConnectionByRegionUsesTheRegionsOwnSettingElseMqServer() throws Exception {
		System.setProperty("mq.server", GUEST);
		// The own region logs in as mqclient, unlike mq.server's guest, so the user tells which
		// setting was used.
		System.setProperty("mq.server.own", "host=localhost\nuser=mqclient\npassword=mqclient\nvhost=/\n");
		Connection own = RabbitmqFactory.getConnectionByRegion("own");
		assertSame(own, RabbitmqFactory.getConnectionByRegion("own"));
		assertTrue(publishesAs(own, "mqclient"));
		closesWhileOthersAsk(() -> RabbitmqFactory.getConnectionByRegion("own"));
		// Region "b" has no own setting and so gets a guest connection from mq.server, where a
		// message claiming mqclient is refused.
		assertFalse(publishesAs(RabbitmqFactory.getConnectionByRegion("b"), "mqclient"));
		// "a" and "schedule" fall on the same one of the two connections of mq.server
		Connection shared = RabbitmqFactory.getConnectionByRegion("a");
		assertSame(shared, RabbitmqFactory.getConnectionByRegion("schedule"));
		// With this switch on, "schedule" must get a connection of its own instead of the one
		// shared with "a".
		System.setProperty("mq.rabbitmq.schedule.connection.alone.enable", "true");
		try {
			Connection schedule = RabbitmqFactory.getConnectionByRegion("schedule");
			assertNotSame(shared, schedule);
			assertTrue(schedule.isOpen());
		} finally {
			// Cleared in finally so the switch cannot leak into other tests in the same JVM.
			System.clearProperty("mq.rabbitmq.schedule.connection.alone.enable");
		}
	}

	@Test
	void refusesAnUnsetKeyAndASettingWithoutUserOnEveryCall() {
		KDException unset = assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.unset"));
		// The message must name the key that has no setting.
		assertTrue(unset.getMessage().contains("mq.server.unset"), unset.getMessage());
		System.setProperty("mq.server.nouser", "host=localhost\npassword=guest\nvhost=/\n");
		// Asking twice shows the refusal is not remembered as a failed entry: each call checks the
		// setting again and throws.
		for (int i = 0; i < 2; i++) {
			KDException e = assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.nouser"));
			assertTrue(e.getMessage().contains("user can't be empty."), e.getMessage());
		}
	}

	@Nested
	class Tls {
		private final String certificate = TLS + "certificate.enable=true\nauth.mechanism=EXTERNAL\n"
				+ "ssl.certificate.keyPassword=changeit \nssl.certificate.trustPath=/etc/rabbitmq/tls/trust.jks\nssl.certificate.trustPassword=changeit\n";

		@Test
		void clientCertificateLogsInByExternal() throws Exception {
			// EXTERNAL ignores the user: the broker takes it from the certificate's common name
			System.setProperty("mq.server.cert", certificate + "user=guest\nssl.certificate.clientPath=/etc/rabbitmq/tls/client.p12\n");
			Connection connection = RabbitmqFactory.getConnection("mq.server.cert");
			assertEquals(5671, connection.getPort());
			// Publishing as mqclient succeeds although the setting says guest, which proves the
			// broker took the user from the client certificate.
			assertTrue(publishesAs(connection, "mqclient"));
		}

		@Test
		void withoutCertificateTheJvmTrustStoreIsUsed() {
			System.setProperty("mq.server.tls", TLS + "user=guest\npassword=guest\n");
			// No certificate.enable, so the server certificate must be trusted through the JVM's
			// default trust store.
			Connection connection = RabbitmqFactory.getConnection("mq.server.tls");
			assertTrue(connection.isOpen());
			assertEquals(5671, connection.getPort());
		}

		@Test
		void aHostTheServerCertificateDoesNotNameIsRefused() {
			// the broker's certificate names localhost, not 127.0.0.1
			System.setProperty("mq.server.ip", TLS.replace("localhost", "127.0.0.1") + "user=guest\npassword=guest\n");
			assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.ip"));
		}

		@Test
		void aKeyStorePathWithDotDotIsRefused() {
			// The ".." path names the same file as the valid one, yet getConnection must refuse it
			// with a KDException.
			System.setProperty("mq.server.dotdot", certificate + "user=guest\nssl.certificate.clientPath=/etc/rabbitmq/tls/../tls/client.p12\n");
			assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.dotdot"));
		}
	}

	/**
	 * Closes the connection again and again while three threads ask for it: no call may fail.
	 */
	private static void closesWhileOthersAsk(Supplier<Connection> get) throws Exception {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// All threads share one deadline three seconds ahead.
		long end = System.currentTimeMillis() + 3000;
		Runnable ask = () -> {
			try {
				// Each asking thread stops at the deadline or as soon as any thread has recorded a
				// failure.
				while (System.currentTimeMillis() < end && failure.get() == null) {
					get.get();
				}
			} catch (Throwable t) {
				failure.set(t);
			}
		};
		Thread[] threads = { new Thread(ask), new Thread(ask), new Thread(ask) };
		for (Thread thread : threads) {
			thread.start();
		}
		while (System.currentTimeMillis() < end && failure.get() == null) {
			// abort closes the connection without waiting and without throwing, so the askers keep
			// meeting freshly closed connections.
			get.get().abort();
		}
		for (Thread thread : threads) {
			// Joining before the check makes sure every asker has stopped and any failure is
			// recorded.
			thread.join();
		}
		assertNull(failure.get());
	}

	/**
	 * The broker closes the channel when a message's user id is not the connection's user.
	 */
	private static boolean publishesAs(Connection connection, String user) throws Exception {
		try (Channel channel = connection.createChannel()) {
			// Publishes an empty message to the default exchange with the claimed user id; the
			// routing key needs no existing queue.
			channel.basicPublish("", "none", new AMQP.BasicProperties.Builder().userId(user).build(), new byte[0]);
			// A publish gets no reply, so this synchronous call is what fails once the broker has
			// closed the channel over the user id.
			channel.queueDeclare();
			return true;
		} catch (Exception e) {
			// Any failure, including the broker closing the channel, counts as the message being
			// refused.
			return false;
		}
	}
}

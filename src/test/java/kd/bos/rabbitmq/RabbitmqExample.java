/*
 * Shows a caller's round trip through RabbitmqFactory. It opens a connection by setting key and
 * one for each of two regions. It consumes from a server-named queue and publishes the messages
 * alternately over the region connections. Then it waits for all of them and exits with their
 * outcome.
 */
package kd.bos.rabbitmq;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

/**
 * A caller's use of the library: mvn -q test-compile exec:java -Dexec.args="one two"
 */
public class RabbitmqExample {
	public static void main(String[] args) throws Exception {
		if (System.getProperty("mq.server") == null) {
			// Only fills in a local guest setting when the caller passed none, so a -Dmq.server
			// given on the command line wins.
			System.setProperty("mq.server", "host=localhost\nport=5672\nuser=guest\npassword=guest\nvhost=/\n");
		}
		String[] messages = args.length > 0 ? args : new String[] { "hello", "world" };
		Connection connection = RabbitmqFactory.getConnection("mq.server");
		Connection[] regions = { RabbitmqFactory.getConnectionByRegion("cn"), RabbitmqFactory.getConnectionByRegion("us") };
		CountDownLatch received = new CountDownLatch(messages.length);
		Channel consumer = connection.createChannel();
		// Declaring with no name makes the broker choose a unique queue name.
		String queue = consumer.queueDeclare().getQueue();
		// Auto-ack is on, so each delivery counts as handled once this callback has run.
		consumer.basicConsume(queue, true, (tag, delivery) -> {
			System.out.println(new String(delivery.getBody(), StandardCharsets.UTF_8) + " arrived on " + Thread.currentThread().getName());
			received.countDown();
		}, tag -> {
		});
		// the messages are published by turns on the connections of the two regions
		for (int i = 0; i < messages.length; i++) {
			// With i % 2, messages 0, 2, 4 go over the "cn" connection and 1, 3 over "us"; each
			// channel is closed after its one publish.
			try (Channel publisher = regions[i % 2].createChannel()) {
				publisher.basicPublish("", queue, null, messages[i].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Returns false if fewer than all messages arrived within ten seconds, which gives exit
		// status 1.
		boolean all = received.await(10, TimeUnit.SECONDS);
		connection.close();
		regions[0].close();
		regions[1].close();
		// the shared dispatch pool lives as long as the JVM, so the example ends it
		System.exit(all ? 0 : 1);
	}
}

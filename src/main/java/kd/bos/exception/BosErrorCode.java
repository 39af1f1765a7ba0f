/*
 * Error codes for MQ configuration failures, each with a message format that takes one argument.
 */
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode rabbitmqConfiguration = new ErrorCode("bos.rabbitmqConfiguration", "RabbitMQ configuration error: %s");
	public static final ErrorCode mqServerConfiguration = new ErrorCode("bos.mqServerConfiguration", "MQ server configuration error: %s");
}

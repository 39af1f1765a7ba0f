package kd.bos.context;

/**
 * The context of the operation a thread is running.
 */
public class OperationContext {
}

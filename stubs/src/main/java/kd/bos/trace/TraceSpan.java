// Stand-in for the platform class kd.bos.trace.TraceSpan: a traced span; nothing collects traces here.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

	@Override
	public void close() {
	}

}

/*
 * Callback that receives a trace key and its new value; TraceLogger.addTrace calls it before
 * writing the trace to the sink.
 */
package listener;

public interface TraceListener
{
    void onTraceChanged(String traceKey, Object value);
}

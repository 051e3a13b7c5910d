package com.belbeza.gs.plugin.core.context;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * A plugin log object, which can be sent to the current plugin context.
 */
public class PluginLog extends PluginMessage
{
    public enum LogSeverity
    {
        /** Priority constant for the println method; use Log.v. */
        @SerializedName("2")
        VERBOSE(Log.VERBOSE),
        /** Priority constant for the println method; use Log.d. */
        @SerializedName("3")
        DEBUG(Log.DEBUG),
        /** Priority constant for the println method; use Log.i. */
        @SerializedName("4")
        INFO(Log.INFO),
        /** Priority constant for the println method; use Log.w. */
        @SerializedName("5")
        WARN(Log.WARN),
        /** Priority constant for the println method; use Log.e. */
        @SerializedName("6")
        ERROR(Log.ERROR),
        /** Priority constant for the println method. */
        @SerializedName("7")
        ASSSERT(Log.ASSERT);

        private final int value;

        public int getValue()
        {
            return value;
        }

        LogSeverity(int severity)
        {
            value = severity;
        }
    }

    private LogSeverity severity;
    private Throwable throwable;

    /**
     * Creates a plugin log object with the specified data, exception and message.
     */
    public PluginLog(LogSeverity severity, String message, JSONSerializable data, Throwable throwable)
    {
        super(data, message);

        // Unlike events and callbacks, a log needs both a severity and a message. Both checks run
        // after super() has already received them.
        if(severity == null)
        {
            throw new IllegalArgumentException("Severity cannot be null.");
        }

        if(message == null)
        {
            throw new IllegalArgumentException("Message cannot be null.");
        }

        this.severity = severity;
        this.throwable = throwable;

        // The enum constant is stored here, not getValue().
        Message.put("Severity", severity);
        // Exception and StackTrace are present only when a throwable is given; getMessage() may
        // itself be null.
        if(throwable != null)
        {
            Message.put("Exception", throwable.getMessage());
            // The trace text includes the cause chain, so this entry can be long.
            Message.put("StackTrace", Log.getStackTraceString(throwable));
        }
    }

    /**
     * Creates a plugin log object with the specified data, message and null exception.
     */
    public PluginLog(LogSeverity severity, String message, JSONSerializable data)
    {
        this(severity, message, data, null);
    }

    /**
     * Creates a plugin log object with the specified exception, message and null data.
     */
    public PluginLog(LogSeverity severity, String message, Throwable throwable)
    {
        this(severity, message, null, throwable);
    }

    /**
     * Creates a plugin log object with the specified message and null data and exception.
     */
    public PluginLog(LogSeverity severity, String message)
    {
        this(severity, message, null, null);
    }

    /**
     * Gets the severity of the log object.
     *
     * @return The severity.
     */
    public LogSeverity getSeverity()
    {
        return severity;
    }

    /**
     * Gets the exception of the log object.
     *
     * @return The exception.
     */
    public Throwable getThrowable()
    {
        return throwable;
    }
}

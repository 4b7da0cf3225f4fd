/*
 * Defines the numeric error codes 0 to 5 for web connections, plus one NuError subclass per code.
 * Each subclass passes its code, a short name, this domain's id and name, and a default message to
 * the NuError constructor. The String constructor first runs the no-argument one, then overwrites
 * the inherited details field with the caller's text. Callers pick the subclass that matches the
 * failing step, from starting a connection through to a bad server response.
 */
package com.zenlelor.util.net;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

public class WebConnectionErrors {
    /**
     * The domain id is borrowed from the Core module's id, so errors here carry the same numeric
     * domain as Core and are told apart by DomainName.
     */
    public static final int Domain = Config.eNuModule.Core.getId();
    public static final String DomainName = "com.zenlelor.util.net";

    public static final int ERROR_None = 0;
    /**
     * Each code is an offset from ERROR_None, so the codes run 0 through 5; for example,
     * ServerResponseError is 0 + 5 = 5.
     */
    public static final int ERROR_UndefinedError = ERROR_None + 1;
    public static final int ERROR_StartingConnectionError = ERROR_None + 2;
    public static final int ERROR_OpeningConnectionError = ERROR_None + 3;
    public static final int ERROR_ReceivingResponseError = ERROR_None + 4;
    public static final int ERROR_ServerResponseError = ERROR_None + 5;

    public static class None extends NuError {
        public None() {
            super(ERROR_None, "None", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "");
        }

        /**
         * Chaining to this() sets the code, name, domain and empty message before details is
         * replaced, so only details differs from the default.
         */
        public None(String details) {
            this();
            this.details = details;
        }
    }

    public static class UndefinedError extends NuError {
        public UndefinedError() {
            super(ERROR_UndefinedError, "UndefinedError", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "Undefined Error.");
        }

        public UndefinedError(String details) {
            this();
            this.details = details;
        }
    }

    public static class StartingConnectionError extends NuError {
        public StartingConnectionError() {
            super(ERROR_StartingConnectionError, "StartingConnectionError", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "Starting Connection Error.");
        }

        public StartingConnectionError(String details) {
            this();
            this.details = details;
        }
    }

    public static class OpeningConnectionError extends NuError {
        public OpeningConnectionError() {
            super(ERROR_OpeningConnectionError, "OpeningConnectionError", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "Opening Connection Error.");
        }

        public OpeningConnectionError(String details) {
            this();
            this.details = details;
        }
    }

    public static class ReceivingResponseError extends NuError {
        public ReceivingResponseError() {
            super(ERROR_ReceivingResponseError, "ReceivingResponseError", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "Receiving Response Error.");
        }

        public ReceivingResponseError(String details) {
            this();
            this.details = details;
        }
    }

    public static class ServerResponseError extends NuError {
        public ServerResponseError() {
            super(ERROR_ServerResponseError, "ServerResponseError", WebConnectionErrors.Domain, WebConnectionErrors.DomainName, "Server Response Error.");
        }

        public ServerResponseError(String details) {
            this();
            this.details = details;
        }
    }
}

package com.mirino.stubs;

import java.io.IOException;

/**
 * Stand-in for the host's command server (not rebuilt), where HCC.SERVER_URL points
 * (127.0.0.1:9999): it keeps each mode change and runex command as it arrived.
 */
public class CommandServer extends StandIn {

    public CommandServer() throws IOException {
        super(9999);
    }

    @Override
    protected String answer(Request request) {
        return "ok";
    }
}

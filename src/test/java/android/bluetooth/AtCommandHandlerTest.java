/*
 * Checks what an AT command handler that overrides nothing answers to each kind of command,
 * comparing only the result codes that come back.
 */
package android.bluetooth;

import static org.junit.Assert.assertEquals;

import framework.FrameworkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FrameworkTestRunner.class)
public class AtCommandHandlerTest {

    /** A handler that overrides nothing answers ERROR (1) to all but the test command, OK (0). */
    @Test
    public void defaultHandlersAnswerErrorButTestAnswersOk() {
        AtCommandHandler handler = new AtCommandHandler() {};
        assertEquals(1, handler.handleBasicCommand("ATA").getResultCode());
        assertEquals(1, handler.handleActionCommand().getResultCode());
        assertEquals(1, handler.handleReadCommand().getResultCode());
        // The set command takes its arguments as an Object array; here it gets a single argument.
        assertEquals(1, handler.handleSetCommand(new Object[] {1}).getResultCode());
        assertEquals(0, handler.handleTestCommand().getResultCode());
    }
}

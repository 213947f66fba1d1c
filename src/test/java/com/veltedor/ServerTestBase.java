package com.veltedor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh backend replacement on this machine, with the MacDebug
 * environment stored as a tester does with the hidden selector.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.DEFAULT_PORT);
        server.start();
        LocalCacheManager.setApiEnvironment("MacDebug");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs in by email as the app does and waits for the login statistic a login with an
     * organization sends, so no request of this login reaches a later test's server.
     */
    protected Member login(String email, String password, int organizationId) {
        final Answer<Member> answer = new Answer<>();
        LoginManager.login(email, password, organizationId, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        answer.await();
        if (answer.result == null) {
            throw new AssertionError("login failed: " + answer.error.errorMessage);
        }
        if (LocalCacheManager.getOrganizationId() != 0) {
            await(() -> !server.statistics().isEmpty());
        }
        return answer.result;
    }

    /** Loads the current member from the web into MembersManager, as the screens do first. */
    protected Answer<Member> loadMember() {
        final Answer<Member> answer = new Answer<>();
        MembersManager.getMember(null, new ApiServiceCallback<Member>() {
            public void result(Member member, ApiServiceErrorInfo error) { answer.set(member, error); }
        });
        return answer.await();
    }

    /** Runs the main looper until the condition holds: requests answer from worker threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a callback received; each test's callback is an anonymous class with a concrete type. */
    public static class Answer<T> {
        public T result;
        public ApiServiceErrorInfo error;
        public boolean done;

        public void set(T result, ApiServiceErrorInfo error) {
            this.result = result;
            this.error = error;
            this.done = true;
        }

        public Answer<T> await() {
            ServerTestBase.await(() -> done);
            return this;
        }
    }
}

/*
 * Reactive counterpart of ResourceAccess.session: it applies the same header precedence and user
 * checks but returns a Mono<Session>. ClientInfo, UserInfo and SessionImpl are created and linked
 * eagerly. The service's Mono is then mapped, so the user and client fields are filled only when
 * it emits at subscription time. Positional parsing of the token header lives in buildSession0,
 * and remoteIp and platform are borrowed from ResourceAccess.
 */
package com.teldatro.module.shared.spring;

import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.SharedLocale;
import com.teldatro.module.shared.spring.rbac.ClientInfo;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.module.shared.spring.rbac.SessionServiceAsync;
import com.teldatro.module.shared.spring.rbac.SessionToken;
import com.teldatro.module.shared.spring.rbac.TokenInvalidException;
import com.teldatro.module.shared.spring.rbac.UserInfo;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.TimeZone;

import reactor.core.publisher.Mono;

public class ResourceAccessAsync {

    private final static ResourceAccessAsync INSTANCE = new ResourceAccessAsync();

    private ResourceAccessAsync() {
    }

    public static ResourceAccessAsync getOrCreate() {

        return INSTANCE;
    }


    /**
     * Returns Mono.empty when no token header is present. Failures inside map surface as error
     * signals, while the legacy-token checks before the service call throw straight from this
     * method before any Mono exists.
     */
    public Mono<Session> session(final SharedRequest<?> request,
                                 SessionServiceAsync.SessionServiceAsyncProvider sessionServiceAsyncProvider) {

        final String newAuthenticator = request.getHeader("Ovo-Authorization");
        final String oldAuthenticator = request.getHeader("authenticator");
        final String channel = request.getHeader("Ovo-Channel");
        final String mcpAuthenticator = request.getHeader("Ovo-Access-Token");

        if (Util.isEmpty(newAuthenticator) && Util.isEmpty(oldAuthenticator) && Util.isEmpty(mcpAuthenticator)) {
            if (Util.log.isDebugEnabled()) {
                Util.log.info("OK , cannot found any token in the head.");
            }
            return Mono.empty();
        }

        final ClientInfo clientInfo = new ClientInfo();
        clientInfo.setRemoteIp(ResourceAccess.remoteIp(request));
        clientInfo.setPlatform(ResourceAccess.platform(request));
        clientInfo.setChannel(channel);

        final UserInfo user = new UserInfo();

        final SessionImpl session = new SessionImpl();
        session.setClientInfo(clientInfo);
        session.setUserInfo(user);

        // The provider is consulted only once some token header is known to be non-empty.
        SessionServiceAsync sessionServiceAsync = sessionServiceAsyncProvider.get();

        if (Util.isNotEmpty(newAuthenticator) || Util.isNotEmpty(mcpAuthenticator)) {
            if (Util.log.isDebugEnabled()) {
                Util.log.info("OK , found Ovo-Authorization | Ovo-Access-Token token in the head.");
            }
            String[] auths = null;
            String token = null;
            // As in ResourceAccess, Ovo-Authorization takes precedence over Ovo-Access-Token.
            if (Util.isNotEmpty(newAuthenticator)) {
                auths = newAuthenticator.split(" ");
                token = auths[0];
                session.setBackendToken(newAuthenticator);
                // These effectively final copies let the lambda below capture the token and the
                // header fields.
                String finalToken = token;

                String[] finalAuths = auths;
                // The emitted value is the same session object, filled in place by buildSession0;
                // if parseNewToken completes empty, so does the result.
                return sessionServiceAsync.parseNewToken(token).map(sessionToken -> {
                    if (sessionToken == null) {
                        throw new IllegalArgumentException("token is missing, mcp(" + Util.isNotEmpty(mcpAuthenticator) + ") ???: " + finalToken);
                    } else {
                        buildSession0(finalAuths, clientInfo, user, sessionToken);
                    }
                    return session;
                });
            } else if (Util.isNotEmpty(mcpAuthenticator)) {
                auths = mcpAuthenticator.split(" ");
                token = auths[0];
                // Only this path sets mcp and validates through parseAccessToken.
                session.setMcp(true);
                session.setBackendToken(mcpAuthenticator);
                String[] mcpAuths = auths;
                String mcpToken = token;
                return sessionServiceAsync.parseAccessToken(token).map(sessionToken -> {
                    if (sessionToken == null) {
                        throw new IllegalArgumentException("token is missing, mcp(" + Util.isNotEmpty(mcpAuthenticator) + ") ???: " + mcpToken);
                    } else {
                        buildSession0(mcpAuths, clientInfo, user, sessionToken);
                    }
                    return session;
                });
            }

        } else if (Util.isNotEmpty(oldAuthenticator)) {
            if (Util.log.isDebugEnabled()) {
                Util.log.info("OK , found authenticator token in the head.");
            }

            // This check and Integer.parseInt run synchronously. An invalid or non-numeric legacy
            // token therefore throws TokenInvalidException or NumberFormatException directly to
            // the caller rather than as an error signal.
            final String userIdStr = TokenUtils.getUserId(oldAuthenticator);
            if (Util.isEmpty(userIdStr)) {
                throw new TokenInvalidException("token is invalid ???: " + oldAuthenticator);
            }

            // If getUsersById completes empty, the result is empty and no session is emitted.
            return sessionServiceAsync.getUsersById(Integer.parseInt(userIdStr)).map(users -> {
                if (users != null) {
                    // A user flagged deleted or frozen (1), or whose validateDate has passed,
                    // makes the Mono fail with TokenInvalidException.
                    if (Util.compare2(users.getIsDel(), 1) == 0
                            || Util.compare2(users.getIsFrozen(), 1) == 0
                            || (users.getValidateDate() != null
                            && users.getValidateDate().isBefore(LocalDateTime.now()))) {
                        throw new TokenInvalidException("user is invalid,: " + oldAuthenticator + ", user id: " + userIdStr);
                    }
                    user.setUserId(users.getId());
                    user.setUserName(users.getUserName());
                    user.setGroupId(users.getGroupId());
                    user.setIsAgency(users.getIsAgency());
                    // Legacy users are recorded with isAccountUser 0.
                    user.setIsAccountUser(0);
                }
                session.setBackendToken(oldAuthenticator);
                return session;
            });
        }
        return Mono.empty();
    }

    /**
     * Fills ClientInfo from the positional fields after the token (client, version, language, time
     * zone, device name, serial number) and copies user fields from the parsed token. Missing
     * trailing fields are skipped, so 'abc app 2.1' sets only client and version.
     */
    private static void buildSession0(String[] auths, ClientInfo clientInfo, UserInfo user, SessionToken tokenValue) {
        if (auths.length > 1) {
            clientInfo.setClient(auths[1]);
        }

        if (auths.length > 2) {
            clientInfo.setVersion(auths[2]);
        }

        if (auths.length > 3) {
            // Only the listed names or tags set a locale, whose toString becomes the locale string
            // (Locale.JAPAN gives ja_JP). Any other value keeps lang but sets no locale.
            clientInfo.setLang(auths[3]);
            // map the language name or tag to a locale
            if ("ENGLISH".equalsIgnoreCase(auths[3]) || "en-US".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(Locale.US);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("TRADITIONAL_CHINESE".equalsIgnoreCase(auths[3]) || "zh-TW".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(Locale.TRADITIONAL_CHINESE);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("INDONESIA".equalsIgnoreCase(auths[3]) || "id-ID".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.IN_ID);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("JAPANESE".equalsIgnoreCase(auths[3]) || "ja-JP".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(Locale.JAPAN);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("ITALIAN".equalsIgnoreCase(auths[3]) || "it-IT".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(Locale.ITALY);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("THAI".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.TH_TH);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("VIETNAMESE".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.VI_VN);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("SPANISH".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.ES_ES);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("CATALAN".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.CA_ES);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("FRENCH".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(Locale.FRENCH);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            } else if ("MALAYSIA".equalsIgnoreCase(auths[3])) {
                clientInfo.setLocale(SharedLocale.MS_MY);
                clientInfo.setLocaleString(clientInfo.getLocale().toString());
            }
        }

        if (auths.length > 4) {
            // time zone
            try {
                // An unknown zone ID makes TimeZone.getTimeZone return GMT rather than throw.
                clientInfo.setTimeZone(TimeZone.getTimeZone(auths[4]));
            } catch (Exception e) {
                Util.log.info("--------------TimeZone translate faied, timeZone:" + auths[4]);
            }
        }

        if (auths.length > 5) {
            clientInfo.setDeviceName(auths[5]);
        }

        if (auths.length > 6) {
            clientInfo.setDeviceSerialNo(auths[6]);
        }

        // isAccountUser comes from the token here, unlike the legacy path, which sets 0.
        user.setUserId(tokenValue.getUserId());
        user.setUserName(tokenValue.getUserName());
        user.setGroupId(tokenValue.getGroupId());
        user.setIsAgency(tokenValue.getIsAgency());
        user.setIsAccountUser(tokenValue.getIsAccountUser());
    }
}

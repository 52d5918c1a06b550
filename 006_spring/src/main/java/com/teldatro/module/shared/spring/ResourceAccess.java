/*
 * Turns the headers of a SharedRequest into a Session through one shared instance.
 * Gateway-forwarded sessions arrive as serialized text in an X-Ovo-Authorization header and go to
 * a deserializer that the caller supplies. Otherwise a fresh SessionImpl is assembled. Client
 * details come from remoteIp, platform and the space-separated fields of the token header. User
 * details come from the SessionService, either by parsing a new-style or access token or by
 * looking up the user id in a legacy authenticator. ResourceAccessAsync also uses the static
 * remoteIp and platform helpers.
 */
package com.teldatro.module.shared.spring;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.SharedLocale;
import com.teldatro.module.shared.spring.rbac.ClientInfo;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.module.shared.spring.rbac.SessionService;
import com.teldatro.module.shared.spring.rbac.SessionToken;
import com.teldatro.module.shared.spring.rbac.SessionUsersPojo;
import com.teldatro.module.shared.spring.rbac.TokenInvalidException;
import com.teldatro.module.shared.spring.rbac.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceAccess {

    private final static Logger log = LoggerFactory.getLogger(ResourceAccess.class);

    private final static ResourceAccess INSTANCE = new ResourceAccess();

    private ResourceAccess() {
    }

    public static ResourceAccess getOrCreate() {

        return INSTANCE;
    }

    /**
     * True when the X-Request-Gateway header is non-empty per Util.isNotEmpty; its value is not
     * inspected beyond that.
     */
    public boolean isFromWAN(final SharedRequest<?> request) {

        final String header = request.getHeader("X-Request-Gateway");
        if (log.isDebugEnabled()) {
            log.info("OK , we found gateway route head: " + header);
        }
        return Util.isNotEmpty(header);
    }

    /**
     * Adapts a JSONAccessor's read method as the deserializer; the cast selects the
     * SessionDeserializer overload for the method reference.
     */
    public Session session(final SharedRequest<?> request, final JSONAccessor jsonAccessor) {
        return session(request, (SessionDeserializer) jsonAccessor::read);
    }

    /**
     * The UTF-8 header is checked first and URL-decoded before parsing, so %7B%22a%22%3A1%7D
     * becomes {"a":1}; the plain header is parsed as is. Both are read as SessionImpl, and the
     * result is null when neither header is non-empty.
     */
    public Session session(final SharedRequest<?> request, final SessionDeserializer sessionDeserializer) {

        String authorization = request.getHeader("X-Ovo-Authorization-utf8");
        if (Util.isNotEmpty(authorization)) {
            if (log.isDebugEnabled()) {
                log.info("OK , we found gateway token, to deserialize it.");
            }
            try {
                // The charset is named by string, hence the checked UnsupportedEncodingException,
                // which is wrapped by Util.convert2RuntimeException and thrown.
                authorization = URLDecoder.decode(authorization, "utf8");
            } catch (UnsupportedEncodingException e) {
                throw Util.convert2RuntimeException(e);
            }
            return sessionDeserializer.read(authorization, SessionImpl.class);
        }
        authorization = request.getHeader("X-Ovo-Authorization");
        if (Util.isNotEmpty(authorization)) {
            if (log.isDebugEnabled()) {
                log.info("OK , we found gateway token, to deserialize it.");
            }
            return sessionDeserializer.read(authorization, SessionImpl.class);
        }

        return null;
    }

    /**
     * Precedence is Ovo-Authorization, then Ovo-Access-Token, then the legacy authenticator
     * header, each used only when the earlier ones are empty. Returns null when no token is
     * present. Throws IllegalArgumentException when token parsing yields null, and
     * TokenInvalidException for a rejected legacy token or user. The service is fetched from the
     * provider only after a token is known to exist.
     */
    public Session session(final SharedRequest<?> request, SessionService.SessionServiceProvider serviceProvider) {

        final String newAuthenticator = request.getHeader("Ovo-Authorization");
        final String oldAuthenticator = request.getHeader("authenticator");
        final String channel = request.getHeader("Ovo-Channel");
        final String mcpAuthenticator = request.getHeader("Ovo-Access-Token");

        if (Util.isEmpty(newAuthenticator) && Util.isEmpty(oldAuthenticator) && Util.isEmpty(mcpAuthenticator)) {
            if (log.isDebugEnabled()) {
                log.info("OK , cannot found any token in the head.");
            }
            return null;
        }

        // ClientInfo and UserInfo are attached before they are filled, so the setters below show
        // up in the returned session.
        final ClientInfo clientInfo = new ClientInfo();
        clientInfo.setRemoteIp(remoteIp(request));
        clientInfo.setPlatform(platform(request));
        clientInfo.setChannel(channel);

        final UserInfo user = new UserInfo();

        final SessionImpl session = new SessionImpl();
        session.setClientInfo(clientInfo);
        session.setUserInfo(user);

        SessionService sessionService = serviceProvider.get();

        // The header is a space-separated positional list: token, client, version, language, time
        // zone, device name, serial number. For example 'abc app 2.1 en-US Asia/Tokyo Pixel SN1'
        // yields token 'abc', client 'app', version '2.1', Locale.US, the Asia/Tokyo zone, device
        // 'Pixel' and serial 'SN1'. Trailing fields may be left out.
        if (Util.isNotEmpty(newAuthenticator) || Util.isNotEmpty(mcpAuthenticator)) {
            if (log.isDebugEnabled()) {
                log.info("OK , found Ovo-Authorization | Ovo-Access-Token token in the head.");
            }
            SessionToken tokenValue = null;
            String[] auths = null;
            String token = null;
            if (Util.isNotEmpty(newAuthenticator)) {
                auths = newAuthenticator.split(" ");
                token = auths[0];
                tokenValue = sessionService.parseNewToken(token);
                // The whole header, not just the token, is stored as the backend token.
                session.setBackendToken(newAuthenticator);
            } else if (Util.isNotEmpty(mcpAuthenticator)) {
                auths = mcpAuthenticator.split(" ");
                token = auths[0];
                tokenValue = sessionService.parseAccessToken(token);
                // Only the access-token path marks the session as mcp and validates through
                // parseAccessToken.
                session.setMcp(true);
                session.setBackendToken(mcpAuthenticator);
            }
            // A null parse result is rejected here, so the user fields below never read from a
            // missing token.
            if (tokenValue == null) {
                throw new IllegalArgumentException("token is missing, mcp("+Util.isNotEmpty(mcpAuthenticator)+") ???: " + token);
            }

            if (auths.length > 1) {
                clientInfo.setClient(auths[1]);
            }

            if (auths.length > 2) {
                clientInfo.setVersion(auths[2]);
            }

            // The raw field is always kept as lang, but a locale is set only for the values
            // matched below. Its toString becomes the locale string, so Locale.US gives en_US and
            // Locale.FRENCH gives fr. An unmatched value such as de-DE leaves the locale unset.
            // THAI through MALAYSIA match only the name, not a tag.
            if (auths.length > 3) {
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
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise rather than
                    // throwing, so 'Mars/Base' becomes GMT.
                    clientInfo.setTimeZone(TimeZone.getTimeZone(auths[4]));
                } catch (Exception e) {
                    log.info("--------------TimeZone translate faied, timeZone:" + auths[4]);
                }
            }

            if (auths.length > 5) {
                clientInfo.setDeviceName(auths[5]);
            }

            if (auths.length > 6) {
                clientInfo.setDeviceSerialNo(auths[6]);
            }

            // User id, name, group and flags, including isAccountUser, are copied straight from
            // the parsed token.
            user.setUserId(tokenValue.getUserId());
            user.setUserName(tokenValue.getUserName());
            user.setGroupId(tokenValue.getGroupId());
            user.setIsAgency(tokenValue.getIsAgency());
            user.setIsAccountUser(tokenValue.getIsAccountUser());
        } else if (Util.isNotEmpty(oldAuthenticator)) {
            if (log.isDebugEnabled()) {
                log.info("OK , found authenticator token in the head.");
            }

            // The legacy header yields only a user id, which must be numeric, since
            // Integer.parseInt throws NumberFormatException otherwise.
            final String userIdStr = TokenUtils.getUserId(oldAuthenticator);
            if (Util.isEmpty(userIdStr)) {
                throw new TokenInvalidException("token is invalid ???: " + oldAuthenticator);
            }

            if (!Util.isEmpty(userIdStr)) {
                SessionUsersPojo users = sessionService.getUsersById(Integer.parseInt(userIdStr));
                // When no user record is found, the checks are skipped and the session is returned
                // with an empty UserInfo but with the backend token set.
                if (users != null) {
                    // The user is rejected when flagged deleted or frozen (value 1) or when
                    // validateDate has passed; a null validateDate means no expiry.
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
                    // Legacy sessions record isAccountUser as 0 instead of reading it from the
                    // user record.
                    user.setIsAccountUser(0);
                }
            }
            session.setBackendToken(oldAuthenticator);
        }
        return session;
    }


    /**
     * Android is tested first and matches 'Android' or 'okhttp', so 'okhttp/4.9.0' yields Android.
     * Then 'iOS' or 'iPhone' gives iOS, any other agent gives web, and a missing header gives
     * unknown.
     */
    public static String platform(final SharedRequest<?> request) {

        final String userAgent =
                request.getHeader("User-Agent");

        String platform = null;
        if (userAgent != null) {
            if (userAgent.contains("Android") || userAgent.contains("okhttp")) {
                platform = "Android";
            } else if ((userAgent.contains("iOS")) || userAgent.contains("iPhone")) {
                platform = "iOS";
            } else {
                platform = "web";
            }
        } else {
            platform = "unknown";
        }

        return platform;
    }

    public static String remoteIp(final SharedRequest<?> request) {

        String realIp = request.getHeader("X-Real-IP");
        String remoteIp = request.getHeader("x-forwarded-for");
        if (Util.isNotEmpty(realIp)) {
            return realIp;
        }

        if (Util.isNotEmpty(remoteIp)) {
            if (remoteIp.contains(",")) {
                remoteIp = remoteIp.split(",")[0].trim();
            }
            return remoteIp;
        }

        remoteIp = request.getHeader("x-forwarded-for");
        if (Util.isNotEmpty(remoteIp)) {
            final String[] ips = remoteIp.split(",");
            for (String ip : ips) {
                if ("null".equalsIgnoreCase(ip)) {
                    continue;
                }
                return ip;
            }
        }

        return request.getRemoteAddr();
    }

    /**
     * Reads a serialized session string into the given Session subtype.
     */
    public interface SessionDeserializer {
        <T extends Session> Session read(String json, Class<T> contentClass);
    }
}

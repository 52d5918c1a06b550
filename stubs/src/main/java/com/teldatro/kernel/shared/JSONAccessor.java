package com.teldatro.kernel.shared;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;

/**
 * Stand-in for the kernel library's JSON access, over Jackson.
 */
public interface JSONAccessor {

    String format(Object model);

    Map<String, Object> read(String json);

    <T> T read(String json, Class<T> clazz);

    static JSONAccessor impl() {
        return Jackson.INSTANCE;
    }

    class Jackson implements JSONAccessor {

        static final Jackson INSTANCE = new Jackson();

        private final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        @Override
        public String format(Object model) {
            try {
                return objectMapper.writeValueAsString(model);
            } catch (Exception e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        @Override
        public Map<String, Object> read(String json) {
            try {
                return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
            } catch (Exception e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        @Override
        public <T> T read(String json, Class<T> clazz) {
            try {
                return objectMapper.readValue(json, clazz);
            } catch (Exception e) {
                throw Util.convert2RuntimeException(e);
            }
        }
    }
}

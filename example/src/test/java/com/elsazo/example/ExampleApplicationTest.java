/*
 * Boots the example application and checks its wiring: a round trip through both cache layers, an
 * empty book page from the generic controller, time values through Spring MVC's JSON mapper, and
 * the scan packages recorded at start-up.
 */
package com.elsazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.elsazo.framework.ElsazoCache;
import com.elsazo.framework.common.spring.SpringBootInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

class ExampleApplicationTest extends ExampleTest {

    /**
     * The converter Spring MVC uses, so its ObjectMapper is the one requests and responses go
     * through.
     */
    @Autowired
    private MappingJackson2HttpMessageConverter mvcConverter;

    public static class Times {
        public LocalDateTime at;
        public LocalDate day;
        public LocalTime time;
    }

    @Test
    void startsWithItsCachesAndAnswersPages() throws Exception {
        // A put followed by a read on the Caffeine cache.
        ElsazoCache.caffeine().put("k", "v");
        assertEquals("v", ElsazoCache.caffeine().getIfPresent("k"));
        // The Redis cache takes a third argument, 60, along with the key and value.
        ElsazoCache.redis().put("elsazo:example", "r", 60);
        assertEquals("r", ElsazoCache.redis().getIfPresent("elsazo:example"));

        // ExampleTest empties the table first, so page 1 with limit 10 has a count of 0 and a
        // totalPage of 0. The strict match also requires a null msg.
        mvc.perform(get("/book/page/1/10"))
                .andExpect(content().json("{\"code\":200,\"msg\":null,\"data\":[],\"page\":1,\"limit\":10,\"totalPage\":0,\"count\":0}", true));
    }

    @Test
    void springMvcWritesAndReadsTimeFormatPatterns() throws Exception {
        ObjectMapper mapper = mvcConverter.getObjectMapper();
        String json = "{\"at\":\"2024-05-06 07:08:09\",\"day\":\"2024-05-06\",\"time\":\"07:08:09\"}";
        // Parsing uses the date-time, date and time patterns seen in TimeFormatTest.
        Times times = mapper.readValue(json, Times.class);
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), times.at);
        // Writing the object gives back exactly the input text, so fields keep their order and
        // format.
        assertEquals(json, mapper.writeValueAsString(times));
    }

    @Test
    void findsTheScanPackages() {
        // Includes the base package from @SpringBootApplication along with three example
        // sub-packages.
        assertEquals(Set.of("com.elsazo", "com.elsazo.example.scan", "com.elsazo.example.scans", "com.elsazo.example.tentacle"),
                SpringBootInfo.ME.getScanPackages());
    }
}

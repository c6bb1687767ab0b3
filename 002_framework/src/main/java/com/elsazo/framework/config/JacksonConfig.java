/*
 * Customizes the ObjectMapper that Spring Boot's Jackson auto-configuration builds, active only
 * when Jackson is on the classpath and ordered before that auto-configuration. The customizer bean
 * sets locale, the system time zone and the DATETIME pattern for java.util.Date, then installs
 * Java8TimeModule, which ties LocalDateTime, LocalDate and LocalTime to the DATETIME, DATE and
 * TIME patterns of TimeFormat in both directions.
 */
package com.elsazo.framework.config;

import com.elsazo.framework.common.type.TimeFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.PackageVersion;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自定义jackson配置
 */
@Configuration
@ConditionalOnClass(ObjectMapper.class)
@AutoConfigureBefore(JacksonAutoConfiguration.class)
public class JacksonConfig {
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer javaTimeCustomizer() {
        // Patterns are read from TimeFormat when this runs, so a later setPattern call does not
        // reach formatters already built.
        return builder -> {
            builder.locale(Locale.CHINA);
            // Uses the JVM default zone, so Date output follows the host's setting.
            builder.timeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
            builder.simpleDateFormat(TimeFormat.DATETIME.getPattern());
            builder.modules(new Java8TimeModule());
        };
    }
    
    /**
     * Each type's serializer and deserializer share one pattern, so written values read back.
     */
    public class Java8TimeModule extends SimpleModule {
        public Java8TimeModule() {
            super(PackageVersion.VERSION);
            this.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(TimeFormat.DATETIME.getPattern())));
            this.addSerializer(LocalDate.class,
		                        new LocalDateSerializer(DateTimeFormatter.ofPattern(TimeFormat.DATE.getPattern())));
            this.addSerializer(LocalTime.class,
		                        new LocalTimeSerializer(DateTimeFormatter.ofPattern(TimeFormat.TIME.getPattern())));
            
            // Parsing follows the pattern exactly: text must be yyyy-MM-dd HH:mm:ss with a space,
            // not the ISO T separator.
            this.addDeserializer(LocalDateTime.class,
		                        new LocalDateTimeDeserializer( DateTimeFormatter.ofPattern(TimeFormat.DATETIME.getPattern())));
            this.addDeserializer(LocalDate.class,
		                        new LocalDateDeserializer(DateTimeFormatter.ofPattern(TimeFormat.DATE.getPattern())));
            this.addDeserializer(LocalTime.class,
		                        new LocalTimeDeserializer(DateTimeFormatter.ofPattern(TimeFormat.TIME.getPattern())));
        }
    }
}

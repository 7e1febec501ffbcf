package com.callenor.auth.model;

import com.callenor.auth.JwtTokenParser;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The parsers of a checker: the global one (all issuers, all their audiences), the default one (issuers limited
 * to no resource) and one for each resource that issuers are limited to.
 */
@AllArgsConstructor
public class JwtTokenParsers {

    @Getter
    private final JwtTokenParser parser;
    private final JwtTokenParser defaultParser;
    private final Map<String, JwtTokenParser> parserByResource;

    public JwtTokenParser getParserForResource(String resource) {
        return parserByResource.getOrDefault(resource, defaultParser);
    }

}

package com.dortedex.aam.admin.apisite;

import com.dortedex.aam.admin.apisite.error.AxisApiException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.function.ServerRequest;

public final class Utils
{

    /**
     * Convert integer value to Boolean. This is the inverse of bool2code.
     *
     * @param code integer representation - 0 false, 1 true, other null
     * @return conversion
     */
    @Nullable
    public static Boolean code2bool(int code)
    {
        // Round trip bool→code→bool holds (null→-1→null), but code→bool→code does not: 5 gives
        // null, then -1.
        return switch (code)
        {
            case 0:     yield false;
            case 1:     yield true;
            default:    yield null;
        };
    }

    /**
     * null maps to -1, so it never collides with 0 or 1.
     */
    public static int bool2code(@Nullable Boolean aBoolean)
    {
        return aBoolean == null ? -1 : aBoolean ? 1 : 0;
    }

    /**
     * Extract the resource reference from the "uuid" column of the result set row.
     */
    public static ResourceReference asResourceRef(ResultSet rs, int rowNum)
    {
        try
        {
            return new ResourceReference(rs.getObject("uuid", UUID.class));
        }
        catch (SQLException e)
        {
            // SQL failures surface as HTTP 500 with API code -32000.
            throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Database error", e);
        }
    }

    public static void validateRequestNoQuery(ServerRequest request)
    {
        // Any query parameter, even one with an empty value, makes the request fail with 400.
        if((request.params()!=null)&&(!request.params().isEmpty()))
        {
            throw new AxisApiException(HttpStatus.BAD_REQUEST,400,"Endpoint "+request.requestPath()+" doesnt allow any query parameters.");
        }
    }

}

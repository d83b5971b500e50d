/*
 * Signals missing or rejected credentials; as an IOException, methods declaring only IOException
 * can still throw it.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;

public class AuthenticationException extends IOException
{
  private static final long serialVersionUID = 4798380328836733687L;
  
  public AuthenticationException(String reason)
  {
    super(reason);
  }
}

package org.sysazo.magdown.ctl;

import java.io.InputStream;

/**
 * 处理下载的HTTP响应流
 */
public interface ResponseStreamHandler2 {
  
  /**
   * 操作输入流
   * @param in 输入流
   * @throws Exception 错误信息
   */
  public void handleStream(int statusCode,
                           InputStream in, 
                           String charset) throws Exception;
  /**
   * Both handlers in this package ignore the exception passed here.
   */
  public void handleException(Exception ex);
  
}

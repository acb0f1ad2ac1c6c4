/*
 * A controller that can be shut down through terminate().
 */
package co.midalor.sdk.internal.net.controllers;

public interface IApiController {
    void terminate();
}

/*
 * Lifecycle contract: initialize starts a module, shutdown stops it.
 */
package akka.contrib.modules

trait Module {

  def initialize(): Unit

  def shutdown(): Unit

}

/*
 * Program run by the test: starts the module, prints itself once Up, then leaves the cluster.
 */
package akka.contrib.modules.joincluster

import akka.actor.ActorSystem
import akka.cluster.Cluster

object JoinSelfExample extends App {
  implicit val system: ActorSystem = ActorSystem("example")
  JoinClusterModule.instance().initialize()
  val cluster = Cluster(system)
  cluster.registerOnMemberUp {
    println(cluster.selfMember)
    cluster.leave(cluster.selfAddress)
  }
}

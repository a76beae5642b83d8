/*
 * Supplies one fixed packed string to CompressedPayload by setting the inherited payload field in
 * the constructor, and does nothing else.
 */
package com.norvivel.easacademy.config;

import com.dallania.config.CompressedPayload;

/**
 * Packed payload holding key material of the stored-credential cipher, in the format PayloadDecoder reads.
 */
public final class EncodedPayloadTwo extends CompressedPayload {
    public EncodedPayloadTwo() {
        // Every instance sets the same literal. The literal is split into concatenated constant
        // pieces only so the lines stay short.
        payload = "eNoBhAt79AAAgqDhO8W1wiFWaaoKKDX5NP9+GnCCbHanlU+V7DfTOWsNF79X4eI0N4tBctYILt7l5+87EXDodtzFhMzGxtp9os+k" +
                "hWzRnvYEGGMuZ4ab6IOcEjIujD81w8voZgVMxfZMMEbC2RKEX1DB1TDK0KKq+7ZN1Fz5Hfh7cKEHDElXTJv/Llo7x3Cxo3yxSI0U" +
                "9u8p2qyCnlrO2c68H17gLdcYlYp4/PFS5D4l0OjB1oZLqyde8xObJfK6+KF0/Xcy39ZLGNj/yQ5ttIyEQHlQegidkEiflSJu6rWV" +
                "tfgFIBhuPAv5CraGlTA5nweE1awxtmGmuDvx4GWyyLUOgM7tiQXwYLwZcvPleU072VtqauDH0nasjt4Ugy1GfGtvY86I3Db6JSQ0" +
                "nNS8F69fhSqLJy0R22HQyQnqRd3HnEYYAZPuRXhdvzkgTQc48uS0NRcuHUXjpUiMQSrf0xkvfLm2kEDieT/yxDiloa4pP3Z8OTfi" +
                "CvX7sXPwndnsZPGrSIZUXKJ7llGdpnO0joAq8vX7rr0aXaEAW8VhtW3/8tYsLxUwOBB7vtMgZGa4dh2p0yQ+J1Nh1TM8Df8sKjU1" +
                "pIQ+tRvEQDMQV8+bzpalA7RNSM0flDr+6gKGPCe/sVyf1HtIL0r7CcCUC3ExTzwNZXUWfjYQznBzePKS3Htb76y5duKRXu8naaGx" +
                "28IGCqT1QszPigQPh2FGMKl7EEunexQf5/4PTZuLsXZadgtgBsryLWqJ2MhrjU84/mSxkJ0YTr4laWsKB1/A2Cv4oeE5DAuNhcY2" +
                "7uONvmOrK0qvUPvEywmCr3LAGbtMx7nQowp/7h7K4iR6VugzFdTJMokIrWiAcfCGGyhJLfuNpX4TcQDlm8MVbK1kMbwwomV2j/ri" +
                "sOis0GW28ZsoGuAB/2vtiQ9uDJ+uPJwg0GSxkqzx84qYVn9roC6W60MppVr8O9o6wZaghUU2qPUQqA3ECjaTsSV+xG+W97sePm2t" +
                "KUx13dNwWDJUdGz5RvAUWFvsdNPC8FxDiBHTOTFXkOfVLBH0HFKQBqZxfiTruIka6pEljsLam4xDHJIbwrEk9xNU1/7hvSAY+hgL" +
                "3CXnrEeKrU2zmRCHhW/5r7+WvyuTSB4gwHfnzamR+wR2/CW8g/IslJFs/hyZfQC+zRbTa87xNni5JPSnUYECd2weypAhJeqLQQ9T" +
                "+9+EAPC83jYdUVvvIXN3pAmABYC6HTMhQOdJM1E3pnrXJx9PVApxbswW7C9Ve6FvjflIj5o0Eh5DAyv34ebabB1b+9cKMcEBa6xA" +
                "iAstE06MHxsZiCq/07BSiGvut+jMSHYuCkhmriJnrygfaHrkJ1NZjLg22JV+3h4PAVhHSHW1q2Vgy1scumQH+AwIJuJCSH8pVLbx" +
                "6gsrWfVsDzJkyHHK5qzqRPqE88A9VxmeP/Lh75sJw2H+adXOfnkrTdbfnclUO8Zl1UcFG7RMz2CrGmZmzk+pDwBbbeitb4flgHpm" +
                "+VTpkfwv604zVO4ilHfZt9oWI6vDkNAez+OPCSAwTpmXy1PBDGGwJQl4JGe8V/m+9EkQ83V9L46hPglHr/YLc+rhRt0a02BxM22r" +
                "tiOKny+MqcRcsh0pCYmwdwcvWrZb7Vn1fiqZpar3gR+y6VoaTEAHdFde/riDd7eu0+6qXAJ6QBX/Uw45CK4A7/YhKlxFiglrdXc8" +
                "LzWk7WFQgvs/Q6NukYkq/3rDxPB+npV/CJLmTMHAc2nWfzwSOdzVl2K5UafqivhpVqelpCNvPIcRcRjLCTqaC8hxBtnXVEe4gJX2" +
                "KNdfxi170CUBSrYhnvfDABwt+Vz7N4kc1WNMpoNvzCT9HpHLC88+Xxgp7WmkMQ+Hq4i2GIcpzEFss38xtim13mlJ79i8CNn9ZjYL" +
                "+mdur+H8xfhTs2VrdQsJDcsr63XBWbX9H7WNbRnF49uvbZSdzYUyAjNTw3PAJg7w87kvaA/V3yKQfFQPYaboQe5ZMzVX5cdy9Gdb" +
                "ssNjhUKAQ9QNj3NfkleTPN0t/rWrWm0CgNKpn2v5tqF/0onKdpL4g8VDLWE2JLxz/yIq5R37NBtUVTOecR7WK7RaV9KOWv5oNPgC" +
                "oIQi+PWOQ1v7W2bsuckPcZ/L7dWJKP2w1D8HZvUcAk7qu5KrtB8DNW9ufsEzGZ6bC9nP7EMkAeV4WDdVXcFWWy4DycLgYoGdeMaw" +
                "WhjtweNAvxy3Cdsu0tFppl7TPyKWYca42O92WSbP9hjcCq6J0G2CJ/FqMek6X8N2YUorSWERrjogi8s9ouGyC1Di7VhOBb7HWz+l" +
                "EFv+FvnATSD0h4c4HA8bAtne1ttxCcMtv2nnj2j5DUXvM0bADje+nb65G+IFEGBw6chu3qW+dbwT6KyhmgOFsatmkneGvrNnvAxG" +
                "33Z8PWbjKw9DZeEeSvlavYRG826p/T6SYOfauYMneGyP4aPwupyxAftqAeQaJmX/dZLqas7Qq7qR+taRUAqsHNmyDp6Q4JKUviXe" +
                "payInUV7O3jXQuyNdza5k6ENgY3MocjiH16gcN/mZIS8QoFL8WVtQ5PDTOwcdz9D/EP+gGcBI6+e4OfWpvyilNF8TXJG7Fb+GtFK" +
                "2BM5kJeiPrZd1ai2R6SsK5SmcymGZhH3k6mivMvgxmuEzK/iaflmxhskqupxv8HqINeQlH1jupsU7iRZe+NJ52w12mP2aAZCCdPA" +
                "ilUNt7U2CIM+k8+6s7iULjIS/kW9abF2GJDpakxxd2tT0F1ytOqrr7zV45CeL+WjZpn6RZ4xg5esUceenG4BV4YJSYz396stWPKs" +
                "LRdl1PbWaD9P+Cmq57KERtlnvfnOlv2qwjsHymlYQbDSd7pjTSNXBmq+7WxgDBQh2ZH0y/2tz8MrfkGkwa+VQdSsjIiSD3Cuaaal" +
                "ToQ97pxBvpwG27BNOyTQflgCNJglqgkMPtIU5krdlqAypJ0lgnytYtfCUZl3z0U21NKpR9FDDGOHLPAUcOeWQbMmPc+L0O0gcPpT" +
                "p8n5vN3yeaM9mhHE/0rtBX63bwbWKotg+04wLrvGNX03LiAZJovcwxIf6WoP7VzPn8GisZnQOPdNHT0Tz4X8wpLDpvd0HJDojsST" +
                "BVCRoRtoBtHKfye1PhME5rV4PKeODYIC9O7E4YqMLLYlwdT/9ohvtWzUkG704e0JVYa3M0yNdhGbha9vbsXLwJTMy9v+PsjXPa5H" +
                "7JIJVloY65xvlm2Iv2dF3l3YKtt3JnxawNINV335foweyuJxRYZZFiK8v0qqbdr6EA4BxBOxby7+6pIyuz2KyNmKNKA4Wz53vvY2" +
                "Dh53LdJHcI7BtbiYAcb2PM/cc3E2z8P+yMnKv/d7Xu+tQsYoHc6uXJFs5e3xUoDhDnwY/XrP4f3zmXDdV3pSY4h6o+fnsA7ugT2i" +
                "yy/cfkWYWUJiNonuG81A81jPe7zojGhLQZypu5V26EAwgf7BcwIEbW7N2YJrvenASrVjuW+HKXWnIWVCdAP1+D4ocmbErDMH8SUY" +
                "+XRXbghimiZYxz3k9Z6zKFOEy0GflVDCFUtpS2IemovDC0Z1+QKxmc5jPkvQ0TJF6KzAKMwyKpI0UXchnSSLlsJfEE7Z7JK57UzK" +
                "EayJ3tqt3tD31crg5DjM1YECSUcTzRgdQJELcEOg2wwja5P07sEM6/sWKnMpukANoCFSoZGxcpxfNTKOJT/PK5+EqscaxQuNqknB" +
                "aVC2R/hiplkPyh7+KO6im08eL+5YdJnPc45/HGcLQMpZql9bwDcCs1jwG2RN//D98hI3TviF4Ce+6mqZf9AZSU/fRPwRm226yLhm" +
                "SzHNOBLuEPmqbsl3Qmr8VFeJRTJ/5OSGTcl5ivjB9eUCZdLZD13IvqDSqo+GaWrCh31isb6lRhdWFmUF8ajImEQSQbo2IJOm9r7m" +
                "TjLgh6GIlAjvr0ifp0d3rTQV23BWuTsJz4CkEF65rKPRsw==";
    }
}

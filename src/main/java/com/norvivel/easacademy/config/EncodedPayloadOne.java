/*
 * Supplies one fixed packed string to CompressedPayload by setting the inherited payload field in
 * the constructor, and does nothing else.
 */
package com.norvivel.easacademy.config;

import com.dallania.config.CompressedPayload;

/**
 * Packed payload holding the public key that purchase signatures are checked with, in the format PayloadDecoder reads.
 */
public final class EncodedPayloadOne extends CompressedPayload {
    public EncodedPayloadOne() {
        // Every instance sets the same literal. The literal is split into concatenated constant
        // pieces only so the lines stay short.
        payload = "eNoBhAt79KAQMsD7f3PrgqE2K4PruPJUOUyE+PsstkBIe7lZh7Jhe0l0Q3m9vGaBEzA/HnItk5BucOakkXbvkdcaAT+er4khE3Vx" +
                "j/HX5InWPB/UslZSNiS1VSBJQgbDh57CWcBdm1Vsr477tREQX5mUzOpgvNhnZiwkUsQSOIIMcJ8I5YyKs33r0cuhJ3y4KCs1VHbF" +
                "4lPNCBL8Yv5RhJPZWL0jxSlO8f8lC52OKQqp6/LwZ4h+P4M1tAFBoYXgJrBv9cgFqpBQTagUqr66tqoOYJIcF5ZJBcRCcPXxwVjP" +
                "I5KHo0mj/RUbXX5qxtZfCHQQkFspb9j24FZd/lFvZZUEwv86OWDxuy27M+rApLbxlKIFEwQOJYOmIpwG+bt5YgoIDxmjBfLksYJY" +
                "fJvfe2Mk+ZMFCFbC5HrkRUgEA+H3uwEtj+tPDZNSud1D1SAOGeD84nrLTt5iKGe8nF8kNq4c77+I+Iq7u9CeMlYexZ0yrxB9n6Sg" +
                "YQeCu/U70uEh7Q9KLhAeVuJpZa3MXz4GVVnj/BGH0QiYPseI8Oq3Tvvt6iwFz5mihUwEeVpTLnvw6CvGgqosiE3uw8PEX8DBPJn3" +
                "vQuP/4eWs57zCyckX3PPE3KAytTWebI1ClRvfCbDZ2cVxfxoAc81NliduZXBtJoEw0xUk2aPTYo8l2BbERAogAaBLPJph/QxPpc1" +
                "UvV0VlB80vlX0AAiKFwiChJlCSeaEO5xAtcWK31/XENikYcdJucqp8TG3HohZKy0oerO0oJrTQiw8JMlmLFDb6J8ZG5Mkk9jN0jo" +
                "pVDclIvJcMbvcuYadMBCmHB/4tua8cfMtLDQf0sYhgY1dfdtMw0JWX1fY9f4DVKHrjfoo2d5TjT78gCMI8VwDTZWAAxBZ6/i4kUq" +
                "bSzs43tt0sGwOxibE6WtvhqxHFXxNWMP0RIFC+/zdipLg0bNKmNPU06IVMI/IqN7aynYBOEui7OgqVj4emS3vUuHACVtvlc/GUcC" +
                "3kuKksWVrVJZ1xHRX+u66OT6BN+S5TooBoZJqIPZdeGVDlBRC5Yp3k0uM90Jmq2ivR0Qb4WxeBWKU37TkgdKOJAyja62TUVX4AjD" +
                "9qrb9QwQZ0M7NLAav+AJxRO78FcnKNTpT0OytQQZup+U6KcDlN07lyG4pDCuvPoZgP0WRi+Bb1HzOMH2bl3AaKoCv5Zg/Ri7yGO5" +
                "A4W0ce1SM7oegBitYAcS9DBL7Aozm2LK4RyJrZt16WXsgl39PdVb1VHJB29hUCxgzoNPvCQkUP32jFsDBEBcdjrSyx4xGK795ENr" +
                "xtgVuFx2zYlibEJJuxwT7OVLARC00+x0gusQeGn6ArgPtWxmj2LIaoWu3ODtYjmNbQ3nN4NhwSQdmwl03tr+jVz3hDgpDkc6Gt9X" +
                "0KUGBuSAHKH4CwV8/A217+9JVgyGaKorzNLcE6/L3Kck0p5KBMxtqfqqshFRMfZ4wtR4Xw68kKFD6Ut9nUJgM+DHjm1a60teql6u" +
                "5ywLmME0YHSik/WgPjhzcgOCkU8Xz5Yz8SaoP5Ey9tOU199Mjj6hNUOxSS/FXzkUaIHa4VfYMTRndst8Sfp73/LB7WGs3gOvGIWB" +
                "pmO2oDcXIgpK+79h2iJ5J+C9bEpyF5z3bkg86SJa7y/qjMkTBV3zFKmLBtxRZeRjWv9/cm/rG+z6wIEyB8ruqCFIyli68ySihk2B" +
                "othBjQmT3uFKPz5vwB2nnIw2WQMZ5nNNclgyXTE6VaEKHOjFwkmymiLqc2YNCTv3gb6bjMtm9cqIphDchpq9Y2NcnnJ0+OK0WPEP" +
                "wPRchSDNV0K2mles4njS4CmSDaffuof1FvVyKve4P5ApXNxc21NyjII7lvGg78+FqljPlV1FDFTXcbh8pIz9BQ31fX/iYYDRSXo0" +
                "ByKx8nXidfx//RinGVCKh/4MJzv/l8tUZhwWMULjibMbE8TlQ5xZGUM3xofcDOZF/pQib4vqAqY2rPbP4OZzWsCeN4goelhGhRru" +
                "rYXba0sLdG6HKOfRQNXq8gC50Zb8oC7UO+dEtnfw+K9ZLEh1A2YJ3BJg3ZzE0VV+n2oRODRyYiE9IUZG7DYxPxrQm3dAdwUNIvoO" +
                "yoskvrj4MHdztSIs319aglP02i6VXdA3EzUiLioQA9pCjtuPKSUQSeDqOVA+kJnCaGKsVk4JgmECzMrAnMe9iuiTWhC6rIlmD3Di" +
                "/nlvpuUSnalBV/7gGSPGkpSxz2m6OW65/DAQ6VDrN8kLelpy1KKiUfjTREF1vCM8cNyca0iwNzj9JqwjShigJC0W33IIQV58n5m+" +
                "M+fTmX+UiCnmkXO7PpJuQEhKzm34OHE9y//bfiPbHjhg+Ha1F2X5nuSH2K3f7UR5p/nr+rNDJ6U57Ys6bT6LiwUkcIkSeB/64VKo" +
                "QIyKE+LwM/D/5XTb+jykGZ8brsHBKtELNIkbztT1mFtnxmF+xpe66EXThoBOhWofmbx5vJZgeg3Gpr/7++KOihK3j2SiRnD5/Ffv" +
                "7WEO1jsfvePZXGMgOjQTjiZVUeCtaM/TKiimdRwNEJJzYl4Vktkq2CUpXeUYCLpOmS5/4ZlLzHuO0KBCZLhDaO95QpHf91Djuv3Q" +
                "vIQoir5DC4ibPRKObzKPssn3UBqQDJMUNm2geOsKlMBLzvJryJcgPaYXIFfP+vB+7FrRLLSdnSCFnddyNHpmZ85wx7Dr55iKyvk4" +
                "Ef1e0XMcYch94kMAU4q58P2GMS5GGwlXH/vrr2+3JH2c2ars3v5BF3mT1/Q66K2XO3qjAkxHF6qA+pWxolKWvlIFja3hBo8TxC3E" +
                "00+DUdGlaXTK/jJxUmy5pJ2SS13VoV9Y8iPl0W9DF9MePBURM0fd+LGRbwiBWHIQH+VUh9Xur7iF/PlbbKmLX1tjNBjspcD7R4VQ" +
                "5cTTZgY90VgyBUbVo79xhBDWeCr9P5b66kT9ZCKYtqjAiPLpKG0cZ3TXCNE2enBp6SmsHFcea1VbECzgJOCkvlzVLsMcBveyRmUP" +
                "vS8HZO8YhfHrUZ+wzvnb00GZUrP3YEUPvCYEVn2I0afG0IzPng+AYVEmdBqWSdqJj1zpSdxxqOrPZ3sY0zUI5qyLk5dp1fGfsK4i" +
                "woQR2WwBDRX97kRyA3rRc3pX3NjlSpIysZgZALunla1xFwNJls8zlD6vyWsTccjGqBP7OzGi/MIVegvOxqHa11ADTPpy/zi1USGU" +
                "3TrLzJq79NUfiZUXE031MIRozaJQ/NKoax59km9LF02IwgumQxWf7lVx0gVP0UpIIbkxMYepdw9OIMlq72fNHJQVrs3KAUDJcvwE" +
                "hBycWg0wkGTZmZ/EFInJ4X+5d2o5fS6Cf0jE5xZcejdzM6dThceqMfs9yNia1GTtbeQZvq2qqRcZOLUSm64ZYCBgpCdwRhrP6Ujk" +
                "TlIkfdxp8ElDyIQeyVJD1JTHIbP6WATYaXsUCcsZVOuliB6+fhpZG749EQH5Bi1JAiLu6TL65DcCkosWRag+270/mXTZPyk4mshf" +
                "31SQE4ebGZccNodMjJY60zvMEZjWWZZcPZnudJ7AWnSG5fxKepOgdhW0WalhG4s3oLLU1ipPwvAlVWqGvL+85clZj8PWMWVZxtoW" +
                "U34qRbaAyYFCMBILQo1TgOUDe2zhnY4lgaNtTMAHZAyutXd8N5NtohO/Hc7vAwduyiu8NdlfYROgYVdZ1YgkFpLfHpUdZ9C83Ma3" +
                "vxVfUyqwTzc2OQLwzIej9GjyNX2/gb/vH49HvUITDsxerLBMohZ/sbiNjjTk7IEqQHV9s7bAvKafFCL9PwgSS8bxlvmAlBUZ94TR" +
                "8uwMUM6igDrM4QQcbSfZ60LLv43rJq5RZjK/x9B6p3ZhVTb/AxFJYgiv3QUVTQGE0kL6WhrkAryeI8RPIqoBcpqIrQTiNyDPJE5P" +
                "4c1rPcMouww+1chdcrBeprzgxn1g/4OwtRVLscDsa9GvHA==";
    }
}
